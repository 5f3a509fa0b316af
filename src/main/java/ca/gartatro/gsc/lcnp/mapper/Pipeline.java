/*
 * Posts an XML element to an HTTP endpoint and parses the reply into a DOM document. The
 * constructor stores the context and target URI, and setParams may supply query parameters.
 * buildUrl appends those parameters before process opens the connection. process serializes the
 * element, sends it as a text/xml POST body and hands the response stream to the context's parser.
 */
package ca.gartatro.gsc.lcnp.mapper;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.cocoon.ProcessingException;
import org.apache.excalibur.xml.dom.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Pipeline {
	
	protected IContext ctx;
	public String name;
	public String type;
    protected String uri;
    protected ArrayList<ProcessorParameter> params;

	public Pipeline(IContext ctx, String target,String name, String type) {
		this.ctx = ctx;
        this.uri = target;
        this.name = name;
        this.type = type;
    }

    public void setParams(ArrayList<ProcessorParameter> p) {
        this.params = p;
    }

    protected String buildUrl() {
    	uri = uri.trim();
        if (params == null || params.size() == 0) 
            return uri;
        StringBuffer buffer = new StringBuffer();
        // A URI that already ends in '?' or '&' needs no separator before the first pair.
        if (uri.indexOf('?') >= 0) {
            char lastChar = uri.charAt(uri.length() - 1);
            if (lastChar != '?' && lastChar != '&') 
                buffer.append("&");
        } else {
            buffer.append("?");
        }

        int nbParam = params.size();
        for (int p = 0; p < nbParam; p++) {
            ProcessorParameter pm = params.get(p);
            buffer.append(pm.name + "=" + pm.value);
            if (p < nbParam - 1) 
                buffer.append("&");
        }
        return uri + buffer.toString();
    }

    public Document process(Element e) throws IOException, ProcessingException, SAXException {
        URL imsUrl = new URL(buildUrl());
        HttpURLConnection connection = (HttpURLConnection) imsUrl.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty ("Content-Type", "text/xml");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        Properties p = org.apache.cocoon.xml.XMLUtils.
        createPropertiesForXML(false);
        String nodeContent = org.apache.cocoon.xml.XMLUtils.serializeNode(e,p);
        ctx.getComponentLogger().debug("sending:"+nodeContent+" \nto\n "+uri);
        // The body is encoded in UTF-8, as the serialized XML declares.
        PrintStream ps = new PrintStream(connection.getOutputStream(), false, "UTF-8");
        // Newlines are stripped from the serialized XML before it is written to the request body.
        ps.print(nodeContent.replaceAll("\n", ""));
        ps.close();
        connection.getOutputStream().close();
        // Reading the input stream sends the request and waits for the reply; an HTTP error status
        // makes HttpURLConnection throw IOException here.
        InputSource i = new InputSource(connection.getInputStream());
        DOMParser parser = ctx.getParser();
        return parser.parseDocument(i);
    }

	
}
