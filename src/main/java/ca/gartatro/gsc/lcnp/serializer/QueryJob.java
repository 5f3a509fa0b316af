package ca.gartatro.gsc.lcnp.serializer;

import org.w3c.dom.Element;

/**
 * One cat:Query of a catalog request: the type to select and its ogc:Filter, null when absent.
 */
public class QueryJob {
	public String typeName;
	public Element filter;
}
