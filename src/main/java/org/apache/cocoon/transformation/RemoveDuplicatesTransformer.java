/*
 * Replaces repeated GML features in a SAX stream with xlink references to the id they share.
 * Elements at odd depths (the root at 1, then 3, 5, ...) are handled as classes and those at even
 * depths as instances. startElement holds each instance back until its first class child shows
 * whether the child's gml:id has been written before. A first-seen id releases the held instance
 * and the child and records the id in usageList; a repeat writes the instance with only an
 * xlink:href of "#id" and sets skipping, which drops every event up to that instance's end tag.
 * endElement writes out instances that closed without any class child, with their trimmed text.
 */
package org.apache.cocoon.transformation;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.SourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class RemoveDuplicatesTransformer extends AbstractTransformer {
	/**
	 * No parameters or sources are read; all state comes from the SAX events.
	 */
	public void setup(SourceResolver _resolver, Map _objectModel, String _src, Parameters _params) throws ProcessingException, SAXException, IOException {
	}

	public void characters(char[] ch, int start, int len) throws SAXException {
		// Text arriving in several calls is joined; it is trimmed when it is written.
		charBuffer=(charBuffer==null ? "" : charBuffer)+String.copyValueOf(ch,start,len);
	}

	/**
	 * gml:id values already written in the current document; startDocument and recycle clear it,
	 * so ids never match across documents.
	 */
	private HashSet usageList=new HashSet();
	/**
	 * Depth of the element being handled, 1 for the root; it keeps counting while skipping so the
	 * end of the skipped instance can still be found.
	 */
	private int level=0;
    /**
     * Namespace, names, copied attributes and depth of the last even-depth element, held until a
     * class child or its own end decides how it is written.
     */
    private String pushed_uri=null;
    private boolean newDoc=true;
    private String pushed_name;
    private String pushed_raw;
    private Attributes pushed_attributes;
    private int pushed_level;
    /**
     * True from a repeated id until the held instance's end tag; all events in between are
     * dropped.
     */
    private boolean skipping=false;
    
    private String charBuffer=null;    
    /**
     * False while the held instance is still unwritten; set once a class child or endElement
     * writes it.
     */
    private boolean complexContent=false;

    public static String XLINK="http://www.w3.org/1999/xlink";
    public static String GML="http://www.opengis.net/gml";
    
	public void recycle() {
		usageList.clear();
		pushed_uri=null;
		super.recycle();
	}
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException {
		skipping=false;
		newDoc=true;
		super.endDocument();
	}
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String uri, String name, String raw)	throws SAXException {
		// Lowered first, so level is now the parent's depth; the root's end brings it to 0.
		level--;
		if (level==0) {
			super.endElement(uri, name, raw);
			skipping=false;
			return;
		}

		if (!skipping) {
			// An instance with no class child was never written, so it is written here with its
			// buffered text trimmed, e.g. "  42 " becomes "42".
			if (!complexContent) {
				getLogger().debug("not a complex item");
				super.startElement(pushed_uri, pushed_name, pushed_raw, pushed_attributes);
				if (charBuffer!=null) {
					String text=charBuffer.trim();
					super.characters(text.toCharArray(),0,text.length());
				}
				complexContent=true;
				charBuffer=null;
			}
			super.endElement(uri, name, raw);
		} else {//skipping a duplicate: close only the pushed element
			// Only the held instance's own end tag ends the skip; level was already lowered, so an
			// instance held at depth 2 ends with level 1, and 2 == 1+1.
			if (pushed_uri.equals(uri) && pushed_name.equals(name)&&pushed_level==(level+1)) {
				skipping=false;
				super.endElement(uri, name, raw);
			}
		}
	}
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException {
		// newDoc makes the root's start pass straight through without writing any held instance.
		usageList.clear();
		newDoc=true;
        super.startDocument();
    }
    
    /**
     * The attributes are copied because a SAX parser may reuse its Attributes object once
     * startElement returns, and the held copy is used in later events.
     */
    protected Attributes clone(Attributes attr) {
        AttributesImpl new_attr=new AttributesImpl();
        for (int i=0;i<attr.getLength();i++) {
			new_attr.addAttribute(attr.getURI(i), attr.getLocalName(i), attr.getQName(i), attr.getType(i), attr.getValue(i));
        }
        return new_attr;
    }
    
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String uri, String name, String raw, Attributes attr) throws SAXException {
		level++;
		if (skipping) {
			return;
		}
		// Even depth: hold this element and reset the text and flag; nothing is written yet.
		if (!isClass(level)) {
			complexContent=false;
			charBuffer=null;
            pushed_uri=uri;
                pushed_name=name;
                pushed_raw=raw;
            pushed_attributes=clone(attr);
            pushed_level=level;
		} else {
			// The held instance is emitted before its first class child only; a second class child,
			// or one after a deeper instance, finds it already written.
			boolean held=!complexContent;
			complexContent=true;
            // Without attributes there is no id to compare, so the class element is written as is.
            if (attr==null) {
				if (!newDoc && held) {
					super.startElement(pushed_uri,pushed_name,pushed_raw,pushed_attributes);
				}
				super.startElement(uri, name, raw, attr);
				newDoc=false;            	
            } else {
                // The id is looked up by the GML namespace and local name "id"; an id attribute in
                // another namespace does not match.
                String gml_id=attr.getValue(GML,"id");
                if (gml_id!=null) {
                    // An instance already written can't take the reference, so its duplicate is
                    // written out.
                    if (usageList.contains(gml_id) && held) {
                        // already emitted: replace with an xlink reference to the first occurrence
                        skipping=true;
                        // The replacement keeps the held element's name but drops all its own
                        // attributes for the single xlink:href.
                        AttributesImpl new_attr=new AttributesImpl();
                        new_attr.addAttribute(XLINK,"href","xlink:href","","#"+gml_id);
                        super.startElement(pushed_uri,pushed_name,pushed_raw,new_attr);
                        skipping=true;
                    } else {
						if (!newDoc && held) {
							super.startElement(pushed_uri,pushed_name,pushed_raw,pushed_attributes);
						}
						super.startElement(uri, name, raw, attr);
						newDoc=false;            	
                        usageList.add(gml_id);
                    }
                } else {
                    // Without a gml:id nothing is recorded, so such elements are never replaced by
                    // references.
                    if (!newDoc && held) {
						super.startElement(pushed_uri,pushed_name,pushed_raw,pushed_attributes);                	
						super.startElement(uri, name, raw, attr);                	
                    } else {
                    	super.startElement(uri, name, raw, attr);
                    }
                    newDoc=false;                	                
                }
            }
		}
	}

	/**
	 * Depth 1 counts as a class, so the root is written directly rather than held.
	 */
	protected boolean isClass(int l) {
		//even numbered levels are instances, odd are classes
		if (l%2==1) return true;
		else return false;
	   
	}
}
