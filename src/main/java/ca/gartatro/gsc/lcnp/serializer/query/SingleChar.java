/*
 * Stands for the SQL LIKE single-character wildcard, written as an underscore whatever the case
 * flag.
 */
package ca.gartatro.gsc.lcnp.serializer.query;

final class SingleChar implements SpecialCharStringPart{
	public String toSQLStyle(){
		return "_";
	}
	
	public String toSQLStyle(boolean toLowerCase){
		return "_";
	}
	
	public String toString(){
		return "SingleChar";
	}
}
