/*
 * A special pattern element that renders its SQL LIKE text, optionally lower-cased.
 */
package ca.gartatro.gsc.lcnp.serializer.query;

//virtual interface
public interface SpecialCharStringPart {
	public String toSQLStyle();

	public String toSQLStyle(boolean toLowerCase);
}
