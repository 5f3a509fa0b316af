/*
 * Describes one column of a per-language view and turns its value in the current ResultSet row
 * into strings for XML output. The constructor picks a conversion kind from the column's type name
 * and treats a leading underscore as an array of that element type. convertToString then reads the
 * column by its 1-based position, so the sequence given at construction must match the column's
 * place in the SELECT list.
 */
package ca.gartatro.gsc.lcnp.serializer;

import java.sql.Array;
import java.sql.ResultSet;

/**
 * a field in a serialisable object. It also provides convenience methods for conversion of data
 * from ResultSet to valid XML
 *
 */
public class NgwdField {

	 
    /**
     * The getConvType in this class only ever chooses AS_INT, AS_STRING, AS_DATE or AS_GEOM, and
     * convertToString handles only AS_INT specially, reading every other kind as a string.
     */
    public enum TagConvType {
        AS_STRING,
        AS_INT,
        AS_NUMERIC,
        AS_DATE,
        AS_GEOM,
        AS_FUNC
    }

    private String columnName;
    private String typeName;
    private TagConvType tagConv;
    /**
     * 1-based column index into the fetched row, as expected by the ResultSet getters.
     */
    private int sequence;
    private boolean isArray=false;
    
    public boolean getIsArray() {
    	return isArray;
    }
    /**
     * Creates a new field in a serialisable object
     * @param cName name of field
     * @param tName type name of field
     * @param seq sequence number(starting from 1)
     */
    public NgwdField(String cName,String tName,int seq,IContext context)
    {
        columnName = cName;
        typeName = tName;
        sequence = seq;
        
        // treat array as simple object
        if (typeName.startsWith("_")) 
        {
        	isArray = true;
        	tagConv = getConvType(typeName.substring(1),context);
        }
        else {
        	tagConv = getConvType(typeName,context);	
        }
       
    }
    public String getFieldType()
    {
        return typeName;
    }

    /**
     * Gets conversion type of field
     */

    public TagConvType getConvType()
    {
        return tagConv;
    }

    protected TagConvType getConvType(String tName, IContext context)
    {
        if (tName.equals("int4") ||	tName.equals("int8")) return TagConvType.AS_INT;
        else if (tName.equals("timestamp")) return TagConvType.AS_DATE;
        else if (tName.equals("geometry")) 
        	{
        	// For svg the geometry column already arrives as SVG text from the SELECT, so it is
        	// emitted as a plain literal; a null format value would make equals throw here.
        	if (context.getParameterValue("format").equals("svg")) {
        		return TagConvType.AS_STRING;
        	}
        	return TagConvType.AS_GEOM;
        }

        else return TagConvType.AS_STRING; // by default
    }

    /**
     * Get Tag name
     */

    public String getTagName()
    {
        return columnName;
    }

    /**
     * Convert current row from ResultSet
     * @param r result set
     * @return String array (one element for non-array fields)
     */

    public  String[] convertToString(ResultSet r)
    {
        try {
           
        	 // Scalar fields still return a one-element array, so callers treat scalar and array
        	 // columns alike.
        	 if (!isArray) {
        		 String[] rs = new String[1];
        		 
        		 switch (tagConv)
        		 {
        		 case AS_INT:
        			 // SQL NULL gives null, written as an empty element like a null string.
        			 int value = r.getInt(sequence);
        			 rs[0] = r.wasNull() ? null : String.valueOf(value);
        			 break;
        		 default:
        			 rs[0] = r.getString(sequence);
        		 }	 
        		 return rs;
        	 }
        	 	// Array columns return the driver's elements as strings, whatever tagConv is; a null
        	 	// array gives one null value, like a null scalar.
        	 	Array a = r.getArray(sequence);
        	 	if (a == null) return new String[1];
        	 	Object[] elements = (Object[])a.getArray();
        	 	String[] rs = new String[elements.length];
        	 	for (int i = 0; i < elements.length; i++)
        	 		rs[i] = elements[i] == null ? null : elements[i].toString();
        	 	return rs;
        }
        catch (Exception ex) 
            {
        	// Any failure is returned as a single string holding the message rather than thrown,
        	// so callers receive it as if it were the value.
        	String[] ex_s = new String[1];
            ex_s[0] = "Error converting content:" + ex.getMessage();
            return ex_s;
        }
    }

  
}
