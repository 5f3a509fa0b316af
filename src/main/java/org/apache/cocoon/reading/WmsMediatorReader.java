/*
 * A Cocoon reader that parses the document named by the pipeline's src into a DOM during setup. In
 * generate it hands that DOM to a WmsMediator together with the current request and response. The
 * reader passes itself to the mediator as the context, so the mediator reaches parameters,
 * resolver, output stream and logging through the getters. setup must run before generate: it
 * stores the resolver and parameters, parses and releases the source, and throws
 * ProcessingException when parsing produced no document. Each generate builds a new mediator over
 * the same parsed document.
 */
package org.apache.cocoon.reading;

import ca.gartatro.gsc.lcnp.wmsmediation.IContext;
import ca.gartatro.gsc.lcnp.wmsmediation.WmsMediator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.components.source.SourceUtil;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Response;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.SourceException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class WmsMediatorReader extends AbstractReader implements IContext {
	public Parameters getParameters() {
		return par;
	}
	
	public SourceResolver getResolver() {
		return sourceResolver;
	}

	public void logException(Exception e) {
		getLogger().error("Error in WmsMediation", e);
	}
	public void logMessage(String message) {
		getLogger().debug(message);
	}
	public OutputStream getOutputStream() {
		return this.out;
	}
	
	public long getLastModified() {
		return super.getLastModified();
	}
	
	public String getMimeType() {
		return super.getMimeType();
	}
	
	public void setOutputStream(OutputStream os) {
		super.setOutputStream(os);
	}
	
	public void setup(SourceResolver resolver, Map objectModel, String src, Parameters par)
		throws ProcessingException, SAXException, IOException {
		// Stored before parsing because the mediator reads both back through getResolver and
		// getParameters during generate.
		this.sourceResolver = resolver;
		this.par = par;
		try {
			inputSource = resolver.resolveURI(src);
			// A parse failure is logged inside getConfig and fails the setup below, so no mediator
			// is built without its document.
			getConfig();
			// The parse has already read the whole stream into configDocument, so the source can
			// be released before generate runs.
			resolver.release(inputSource);
		} catch (SourceException se) {
			throw SourceUtil.handle("Unable to resolve " + src, se);
		}
		if (configDocument == null)
			throw new ProcessingException("Unable to read the WMS mediation document " + src);
		// The base setup runs only once the document is in hand, so a failed parse keeps this
		// request's object model from the base class.
		super.setup(resolver, objectModel, src, par);
	}

	public void generate() throws IOException, SAXException, ProcessingException {
		// Each call creates a fresh mediator over the shared parsed document; the reader passes
		// itself as context, so the mediator writes to the stream the framework set through
		// setOutputStream.
		WmsMediator m = new WmsMediator(this, configDocument);
		Request req = ObjectModelHelper.getRequest(this.objectModel);
		Response resp = ObjectModelHelper.getResponse(this.objectModel);
		m.process(req, resp);
    }
    
	protected void getConfig() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setIgnoringElementContentWhitespace(false);
		
		// Cleared first so that a document from an earlier request cannot survive a failed parse
		// and get past the null check in setup.
		configDocument = null;
		// The stream is closed on every path.
		try (InputStream is = inputSource.getInputStream()) {
			DocumentBuilder parser = factory.newDocumentBuilder();
			configDocument = parser.parse(is);
		}
		catch (Exception ex) {
			getLogger().error("failed to read wms config document",ex);
		}
	}

	protected Document configDocument;

    private SourceResolver sourceResolver;
	private Parameters par;
	private Source inputSource;

}
