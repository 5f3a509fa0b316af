/*
 * Stands for the SQL LIKE any-sequence wildcard, written as a percent sign whatever the case flag.
 */
package ca.gartatro.gsc.lcnp.serializer.query;

final class WildCard implements SpecialCharStringPart{
	public String toSQLStyle(){
		return "%";
	}
	
	public String toSQLStyle(boolean toLowerCase){
		return "%";
	}
	public String toString(){
		return "WildCard";
	}
}
