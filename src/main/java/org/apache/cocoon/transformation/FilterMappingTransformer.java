/*
 * A transformer that catches a WFS GetFeature or an SLD StyledLayerDescriptor subtree from the SAX
 * stream and rewrites its filter with FilterMapping. The mapping rules come from a document read
 * from the pipeline's src. The mapped result is streamed back in place of the caught subtree.
 * service obtains a DOMParser that the mapper can fetch through getParser, and keeps the manager
 * for later SAX parser lookups. setup resolves src, handleExtractedDocument parses it again for
 * every caught element, and recycle releases the source.
 */
package org.apache.cocoon.transformation;

import ca.gartatro.gsc.lcnp.mapper.FilterMapping;
import ca.gartatro.gsc.lcnp.mapper.IContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.components.source.SourceUtil;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.cocoon.xml.IncludeXMLConsumer;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.SourceException;
import org.apache.excalibur.xml.dom.DOMParser;
import org.apache.excalibur.xml.sax.SAXParser;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FilterMappingTransformer extends AbstractExtractionTransformer 
	implements IContext, Serviceable {

	/**
	 * Kept for the per-element SAXParser lookup in handleExtractedDocument, which hands each
	 * parser back to it in finally.
	 */
	private ServiceManager manager;
	
	public void endPrefixMapping(String prefix) throws SAXException {
		super.endPrefixMapping(prefix);
	}
	
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		this.getLogger().debug(prefix);
		super.startPrefixMapping(prefix, uri);
	}
	
	public void service(ServiceManager serviceManager) throws ServiceException {
		this.manager = serviceManager;
		try {
			// A failed lookup is only logged, leaving parser null for whatever reads it through
			// getParser.
			this.parser = (DOMParser) serviceManager.lookup(DOMParser.ROLE);
		}		
		catch(Exception ex) {
			this.getLogger().error("attempt to get a DOMParser", ex);
		}
	}
	public DOMParser getParser() {
		return this.parser;
	}
	protected DOMParser parser = null;
	
	public Logger getComponentLogger() {
		return this.getLogger();
	}

	public SourceResolver getResolver() {
		return resolver;
	}

	public void setup(SourceResolver resolver, Map objectModel, String src, Parameters parameters)
		throws ProcessingException, SAXException, IOException {
		this.resolver = resolver;
		this.src = src;
		try {
			// Resolved once per setup; getMappingDocument reopens it for every extracted element,
			// and recycle releases it.
			this.inputSource = resolver.resolveURI(src);
		} catch (SourceException se) {
			throw SourceUtil.handle("Unable to resolve " + src, se);
		}
		super.setup(resolver, objectModel, src, parameters);	
	}
	
	public void recycle() {
		if (this.inputSource != null)
			this.resolver.release(this.inputSource);
		this.inputSource = null;
		super.recycle();
	}

	private SourceResolver resolver;
	public static String WFS = "http://www.opengis.net/wfs";
	public static String SLD = "http://www.opengis.net/sld";

	private Document map;
	private String src;
	private Source inputSource;
	private String sldTypeName;
	
	/**
	 * Closes extraction at a WFS element whose local name ends in GetFeature, or at an SLD
	 * StyledLayerDescriptor.
	 */
	boolean endExtracting(String uri, String loc, String raw) {
		if (uri.equals(WFS) && loc.endsWith("GetFeature")
			|| uri.equals(SLD) && loc.equals("StyledLayerDescriptor"))
			return true;
		return false;
	}

	void handleExtractedDocument(Document doc) {
		// A failed read yields null, which is passed on to FilterMapping.map as the mapping.
		Document map = this.getMappingDocument();
		// A root without a namespace makes the tests below throw.
		String rootNamespace = doc.getDocumentElement().getNamespaceURI();
				
		Document mappedFilter;
		// The root namespace picks the mapping context: WFS selects the GetFeature filter context,
		// and any other namespace is treated as an SLD filter.
		if (rootNamespace.equals(WFS))
			mappedFilter = FilterMapping.map(doc, map, this, FilterMapping.FilterContext.getFeatureFilter);
		else
			mappedFilter = FilterMapping.map(doc, map, this, FilterMapping.FilterContext.sldFilter);
		
		SAXParser p = null;
		try {
			if (rootNamespace.equals(WFS))
				XMLUtils.valueOf(new IncludeXMLConsumer(super.xmlConsumer), mappedFilter.getDocumentElement() );
			else {
				// An SLD result instead goes through text: it is serialized, then re-parsed with a
				// SAX parser taken from the manager into the same kind of consumer.
				p = (SAXParser) this.manager.lookup( SAXParser.ROLE );
				// The bytes are UTF-8, as the serialized XML declares.
				ByteArrayInputStream objBAInputStream = new ByteArrayInputStream(XMLUtils.serializeNode(mappedFilter.getDocumentElement()).getBytes("UTF-8"));
				InputSource inputMappedFilter = new InputSource(objBAInputStream);
				// Like the WFS result, it goes in without its own start and end of document.
				p.parse(inputMappedFilter,new IncludeXMLConsumer(xmlConsumer));
			}
		}
		catch(Exception ex) {
			// Any failure here is logged and not rethrown, so the surrounding pipeline keeps
			// running.
			this.getLogger().error("error with mapped filter", ex);
		}
		finally {
			if (p != null)
				this.manager.release(p);
		}
	}
	
	/**
	 * Builds a namespace-aware parser that keeps whitespace text nodes, and returns null if the
	 * source cannot be read or parsed.
	 */
	private Document getMappingDocument() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setIgnoringElementContentWhitespace(false);
		
		Document doc = null;
		// The stream is closed on every path; the source is released when the instance is recycled.
		try (InputStream is = inputSource.getInputStream()) {
			DocumentBuilder parser = factory.newDocumentBuilder();
	        doc = parser.parse(is);
		}
		catch (Exception ex) {
			this.getLogger().error("failed to read map document",ex);
		}
	    
		return doc;
	}
	
	/**
	 * Starts extraction only on an exact WFS GetFeature or SLD StyledLayerDescriptor element, so
	 * the caught subtree's root decides the mapping branch.
	 */
	boolean startExtracting(String uri, String loc, String raw, Attributes attributes) {
		if (uri.equals(WFS) && loc.equals("GetFeature") 
				|| uri.equals(SLD) && loc.equals("StyledLayerDescriptor"))
			return true;
		return false;
	};
}
