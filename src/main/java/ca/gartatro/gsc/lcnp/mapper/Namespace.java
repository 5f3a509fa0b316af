/*
 * Holds a prefix and a URI as two public, mutable fields.
 */
package ca.gartatro.gsc.lcnp.mapper;

public class Namespace {

	public String prefix;
	public String uri;
	
}
