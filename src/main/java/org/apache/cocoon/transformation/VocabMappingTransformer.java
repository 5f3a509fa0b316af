/*
 * Picks out OGC filter operator elements in a SAX stream for the extraction base class, and acts
 * as the IContext that hands out a logger, a DOM parser and the source resolver. startExtracting
 * returns true at the start tag of an OGC comparison or spatial operator when no other operator is
 * open, and records its local name; endExtracting returns true at the OGC end tag with that name
 * and clears it. setup must run before getResolver returns anything, and service before getParser
 * can find a parser.
 */
package org.apache.cocoon.transformation;

import ca.gartatro.gsc.lcnp.mapper.IContext;

import java.io.IOException;
import java.util.Map;

import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.excalibur.xml.dom.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * VocabMappingTransformer 
 * This is an IContext as well as an ExtractionTransformer
 * """""""""""""""""""""
 * <p>TITLE:  			VocabMappingTransformer.java
 * <p>DESCRIPTION: 	Extracts OGC filter comparison and spatial operator fragments.
 * * """""""""""""""""""""
 */

public class VocabMappingTransformer extends AbstractExtractionTransformer
	implements IContext, 
			Serviceable
{
    /**
     * Namespace required by both extraction checks; operator names in any other namespace never
     * start or end a fragment.
     */
    public static String OGC="http://www.opengis.net/ogc";
    /**
     * Local name of the open operator, or null when none is open.
     */
    private String rootElement=null;    
    protected SourceResolver resolver;

	public void setup(SourceResolver _resolver, Map _objectModel, String _src, Parameters _params) throws ProcessingException, SAXException, IOException {
		// Stored for getResolver, which returns null until setup has run.
		resolver = _resolver;
		super.setup(_resolver,_objectModel,_src,_params);
	}    
    
//Serviceable: gives access to the DOM parser
    protected ServiceManager serviceManager;
	public void service(ServiceManager manager) throws ServiceException {
		// Kept for getParser, which looks the parser up on each call.
		serviceManager = manager;
	}
    
//--------------------------------------------------------------------------------------------------------------
//Implement IContext Interface
    public Logger getComponentLogger() { return getLogger();  }
    public DOMParser getParser() {
        DOMParser parser = null;
        try {
            // If service was never called the lookup throws on the null manager; that is caught
            // below too, so callers get null rather than an exception.
            parser = (DOMParser) serviceManager.lookup(DOMParser.ROLE);
        }
        catch (Exception ex) {
            getLogger().error("VocabMapping : attempt to get a DOMParser", ex);
        } 
    	return parser;
    } 
    public SourceResolver getResolver() {
    	return resolver;
   }
//--------------------------------------------------------------------------------------------------------------	    

	boolean endExtracting(String uri, String loc, String raw) {
		// Clearing the name lets the next operator start a new fragment.
		if (uri.equals(OGC)&&rootElement!=null&&rootElement.equals(loc)){//may miss nested elements of same name
			rootElement=null;
			return true;
		} else 
		    return false;
	}

	void handleExtractedDocument(Document doc) {
	}	

	boolean startExtracting(String uri, String loc, String raw, Attributes attr) {
		// The null test allows one fragment at a time: a PropertyIsEqualTo inside an open BBOX
		// returns false.
		if (uri.equals(OGC)&&isValidFragment(loc)&&rootElement==null) {
		    rootElement=loc;
		    return true;
		} else return false;
	}
	
	protected boolean isValidFragment(String loc) {
	    // A name passes if either list holds it; matching is exact and case sensitive, so "bbox"
	    // fails.
	    if (!(isComparaison(loc)||isSpatialComparaison(loc))) {
	    	return false;
	    }
	    return true;
	}

	// OGC filter comparison operators
	protected boolean isComparaison(String loc) {
        // Comparison operators are matched by local name only; the namespace is checked in
        // startExtracting.
        if (loc.equals("PropertyIsEqualTo")||
        		loc.equals("PropertyIsNotEqualTo")||
        		loc.equals("PropertyIsLessThan")||
        		loc.equals("PropertyIsGreaterThan")||
        		loc.equals("PropertyIsLessThanOrEqualTo")||
        		loc.equals("PropertyIsGreaterThanOrEqualTo")||
        		loc.equals("PropertyIsLike")||
        		loc.equals("PropertyIsNull")||
        		loc.equals("PropertyIsBetween")) return true;
        else return false;	
	}

	// OGC filter spatial operators
	protected boolean isSpatialComparaison(String loc){
	        // Spatial operators are matched the same way, by exact local name.
	        if (loc.equals("Equals")||
	        		loc.equals("Disjoint")||
	        		loc.equals("Touches")||
	        		loc.equals("Within")||
	        		loc.equals("Overlaps")||
	        		loc.equals("Crosses")||
	        		loc.equals("Intersects")||
	        		loc.equals("Contains")||
	        		loc.equals("DWithin")||
	        		loc.equals("Beyond")||
	        		loc.equals("BBOX")) return true;
	        else return false;  	
	}
	
}
