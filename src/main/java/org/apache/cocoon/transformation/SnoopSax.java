/*
 * Passes every SAX and lexical event unchanged to the next pipeline stage, writing a debug log
 * line for document, element, prefix-mapping, DTD, entity, CDATA and comment events. Each logging
 * handler logs before it forwards, so the log lines follow stream order. Text, ignorable
 * whitespace, processing instructions, skipped entities and the locator go through without a log
 * entry.
 */
package org.apache.cocoon.transformation;

import java.io.IOException;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.SourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class SnoopSax extends AbstractTransformer{

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int len) throws SAXException {
		// Character data is forwarded without a log entry.
		super.characters(ch, start, len);
	}

	/* (non-Javadoc)
	 * @see org.apache.cocoon.xml.AbstractXMLConsumer#comment(char[], int, int)
	 */
	public void comment(char[] ch, int start, int len) throws SAXException {
		// The range is copied into a String only for the log line; the original array is forwarded
		// untouched.
		String text=String.copyValueOf(ch,start,len);
		getLogger().debug("character :"+text);
		super.comment(ch, start, len);
	}

	/* (non-Javadoc)
	 * @see org.apache.cocoon.xml.AbstractXMLConsumer#endCDATA()
	 */
	public void endCDATA() throws SAXException {
		// Only the CDATA boundaries are logged; the content inside arrives through characters,
		// which logs nothing.
		getLogger().debug("endCDATA");
		super.endCDATA();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException {
		// Logged before forwarding, so this line comes before anything later stages do at document
		// end.
		getLogger().debug("endDocument");
		super.endDocument();
	}

	/* (non-Javadoc)
	 * @see org.apache.cocoon.xml.AbstractXMLConsumer#endDTD()
	 */
	public void endDTD() throws SAXException {
		// The DTD end is logged like its start so the two can be paired in the log.
		getLogger().debug("endDTD");
		super.endDTD();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String uri, String loc, String raw)
		throws SAXException {
			// The namespace URI, local name and qualified name are logged, in that order.
			getLogger().debug("end element u:"+uri+" l:"+loc+" r:"+raw);
			super.endElement(uri, loc, raw);
	}

	/* (non-Javadoc)
	 * @see org.apache.cocoon.xml.AbstractXMLConsumer#endEntity(java.lang.String)
	 */
	public void endEntity(String name) throws SAXException {
		// Entity ends are logged by name, matching the startEntity lines.
		getLogger().debug("end entity:"+name);
		super.endEntity(name);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
		// Only the prefix is logged, since SAX passes no URI when a mapping ends.
		getLogger().debug("end prefix mapping :"+prefix);
		super.endPrefixMapping(prefix);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	public void ignorableWhitespace(char[] ch, int start, int len)
		throws SAXException {
		// Forwarded unlogged, like characters.
		super.ignorableWhitespace(ch, start, len);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	public void processingInstruction(String target, String data)
		throws SAXException {
		// Neither target nor data is logged.
		super.processingInstruction(target, data);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator(Locator locator) {
		// The locator is handed on unchanged so later stages can still report positions.
		super.setDocumentLocator(locator);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	public void skippedEntity(String name) throws SAXException {
		// Skipped entities are not logged, unlike those reported through startEntity and
		// endEntity.
		super.skippedEntity(name);
	}

	/* (non-Javadoc)
	 * @see org.apache.cocoon.xml.AbstractXMLConsumer#startCDATA()
	 */
	public void startCDATA() throws SAXException {
		// Logged before forwarding, so the line precedes the CDATA text events.
		getLogger().debug("start CDATA");
		super.startCDATA();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException {
		// Logged before forwarding, so this is the first line for each document.
		getLogger().debug("start document");
		super.startDocument();
	}

	/* (non-Javadoc)
	 * @see org.apache.cocoon.xml.AbstractXMLConsumer#startDTD(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void startDTD(String name, String public_id, String system_id)
		throws SAXException {
		// Only the DTD name is logged; the public and system ids are forwarded but not written.
		getLogger().debug("start DTD :"+name);
		super.startDTD(name, public_id, system_id);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(
		String uri,
		String loc,
		String raw,
		Attributes attr)
		throws SAXException {
			// Attributes are forwarded but not logged, only the three names.
			getLogger().debug("start u:"+uri+" l:"+loc+" r:"+raw);
			super.startElement(uri, loc, raw, attr);
	}

	/* (non-Javadoc)
	 * @see org.apache.cocoon.xml.AbstractXMLConsumer#startEntity(java.lang.String)
	 */
	public void startEntity(String name) throws SAXException {
		// Entity starts are logged by name.
		getLogger().debug("start entity :"+name);
		super.startEntity(name);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	public void startPrefixMapping(String prefix, String uri)
		throws SAXException {
			// Both the prefix and its URI are logged, so the mapping can be matched to the
			// elements that use it.
			getLogger().debug("start prefix :"+prefix+" u:"+uri);
			super.startPrefixMapping(prefix, uri);
	}

	/**
	 * No parameters are read; the transformer needs no setup.
	 */
	public void setup(SourceResolver resolver, Map objectModel, String src, Parameters par) throws ProcessingException, SAXException, IOException {
	}
}
