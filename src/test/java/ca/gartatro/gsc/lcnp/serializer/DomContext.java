/*
 * An IContext for tests that sends SAX events through a JAXP identity TransformerHandler into a
 * DOMResult, so serializer output can be checked as DOM. The constructor opens the document and a
 * root element, callers write through getContentHandler, and end closes both and returns root. end
 * must be called once, after all writing. Parameter lookup gives the public format field for
 * "format", "en" for "lang" and "true" for every other name.
 */
package ca.gartatro.gsc.lcnp.serializer;

import java.sql.Connection;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Element;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/** A catalog context whose SAX events are built into a DOM, under a root element. */
public class DomContext implements IContext {
	private TransformerHandler handler;
	/**
	 * No node is set, so the handler builds a new Document, which end reads back.
	 */
	private DOMResult result = new DOMResult();
	private Connection conn;
	public String format = "gml";
	public Configuration configuration;

	public DomContext(Connection conn) throws Exception {
		this.conn = conn;
		handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
		handler.setResult(result);
		handler.startDocument();
		// The wrapper root lets a test write several top-level elements, which a DOM document
		// could not hold on its own.
		handler.startElement("", "root", "root", new AttributesImpl());
	}

	/** Ends the document and returns its root element. */
	public Element end() throws Exception {
		handler.endElement("", "root", "root");
		handler.endDocument();
		// The cast holds because the result had no node of its own, so getNode returns the
		// Document the handler built.
		return ((org.w3c.dom.Document) result.getNode()).getDocumentElement();
	}

	public Connection getConnection() {
		return conn;
	}

	public boolean isGmlDeclared() {
		return false;
	}

	public String getGmlPrefix() {
		return "gml";
	}

	public boolean isCatalogDeclared() {
		return false;
	}

	public String getCatPrefix() {
		return "cat";
	}

	public ContentHandler getContentHandler() {
		return handler;
	}

	public LexicalHandler getLexicalHandler() {
		return handler;
	}

	public void Log(String s) {
	}

	public String getParameterValue(String name) {
		if (name.equals("format"))
			return format;
		// Any name other than format and lang answers "true".
		return name.equals("lang") ? "en" : "true";
	}

	public boolean isStrict() {
		return false;
	}

	public String getFilterText() {
		return null;
	}

	public Configuration getConfiguration() {
		return configuration;
	}
}
