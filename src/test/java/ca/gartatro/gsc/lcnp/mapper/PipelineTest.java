/*
 * Starts a JDK HttpServer on a free loopback port. Its handler sends back the query string, the
 * Content-Type header and the posted XML, wrapped in a reply element. The test then runs
 * Pipeline.process on a small element and checks the parsed reply. This shows how Pipeline builds
 * the service URL from its configured string plus ProcessorParameter values, which content type it
 * posts, and that it reads the reply through the IContext's DOMParser.
 */
package ca.gartatro.gsc.lcnp.mapper;

import static org.junit.Assert.assertEquals;

import ca.gartatro.gsc.lcnp.Host;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.logger.NullLogger;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.excalibur.xml.dom.DOMParser;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpServer;

/** Pipeline.process against a processing service on loopback that wraps what it is sent. */
public class PipelineTest implements IContext {

	@Test
	public void postsTheElementAndParsesTheReply() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Everything before "<f" in the body is dropped, so any prologue Pipeline writes does
			// not end up inside reply. The & in the query is escaped so that the attribute stays
			// well-formed XML.
			byte[] reply = ("<reply query='" + ex.getRequestURI().getQuery().replace("&", "&amp;") + "' type='" + ex.getRequestHeaders().getFirst("Content-Type")
					+ "'>" + body.substring(body.indexOf("<f")) + "</reply>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, reply.length);
			OutputStream os = ex.getResponseBody();
			os.write(reply);
			os.close();
		});
		server.start();
		try {
			// The spaces around the URL and its existing "?a=1" show that the URL is trimmed and
			// parameter b is appended with '&', giving the expected query "a=1&b=2".
			Pipeline p = new Pipeline(this, " http://localhost:" + server.getAddress().getPort() + "/svc?a=1 ", "map", "post");
			ArrayList<ProcessorParameter> params = new ArrayList<ProcessorParameter>();
			ProcessorParameter pp = new ProcessorParameter();
			pp.name = "b";
			pp.value = "2";
			params.add(pp);
			p.setParams(params);
			Document reply = p.process(Host.parse("<f>\n<g>x</g>\n</f>").getDocumentElement());
			assertEquals("a=1&b=2", reply.getDocumentElement().getAttribute("query"));
			assertEquals("text/xml", reply.getDocumentElement().getAttribute("type"));
			assertEquals("x", reply.getElementsByTagName("g").item(0).getTextContent());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	public Logger getComponentLogger() {
		return new NullLogger();
	}

	public SourceResolver getResolver() {
		return null;
	}

	public DOMParser getParser() {
		return new DOMParser() {
			public Document parseDocument(InputSource in) throws org.xml.sax.SAXException, java.io.IOException {
				try {
					// Uses a JDK parser that is not namespace aware. That is enough for the plain
					// reply element, read by tag name.
					return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				} catch (javax.xml.parsers.ParserConfigurationException ex) {
					// Wrapped because parseDocument may only throw SAXException or IOException.
					throw new java.io.IOException(ex);
				}
			}

			public Document createDocument() {
				return null;
			}
		};
	}
}
