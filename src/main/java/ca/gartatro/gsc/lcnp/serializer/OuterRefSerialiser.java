/*
 * Writes a short reference entry for each object id in a set. One query fetches id, guid,
 * localized name and type name for all ids, and each row becomes a catalogMember wrapping an empty
 * Ref element that carries those values as attributes. Nothing is written when the set is empty.
 */
package ca.gartatro.gsc.lcnp.serializer;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;

import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.AttributesImpl;

public class OuterRefSerialiser {
	public static String CAT_NS = "urn:x-ngwd:cat";
	protected AttributesImpl nullAttributes = new AttributesImpl();
	private IContext ctx;
	private HashSet ids;
	
	public OuterRefSerialiser(IContext ctx,HashSet<Integer> ids)
	{
		this.ctx = ctx;
		this.ids = ids;
	}
	
	public void serialise(ContentHandler content)
	{
		// Example: ids {3,5} give "(3,5)"; an empty set gives null, so nothing is queried or
		// written.
		String inClause = buildInClause(ids);
		String lang = ctx.getParameterValue("lang");
		String catPrefix = ctx.getCatPrefix();
		
		if (inClause != null)
		{
			// lang is spliced into the SQL as a column name, so only plain identifiers are accepted
			if (lang == null || !lang.matches("[A-Za-z_][A-Za-z0-9_]*"))
			{
				ctx.Log("Invalid language: " + lang);
				return;
			}

			// The name is the lang field of the composite r.name value, e.g. lang "en" gives
			// (r.name).en; the type name drops the first two characters of s.table_name.
			String sql =  "select o.id,o.guid,(r.name)."+lang+" as name ,"+
	                         "substring(s.table_name,3) as obj_type "+
	                         "from (t_object o inner join t_resource r on o.id = r.id) inner join s_class s on o.obj_type = s.tbl_id "+

	                        "where o.id in " + inClause;

	         // The full SQL is logged before it runs.
	         ctx.Log(sql);
	          // The statement, and its result set with it, is closed on every path.
	          try (Statement s = ctx.getConnection().createStatement()) {
	              ResultSet r = s.executeQuery(sql);
	              while (r.next())
	              {
	            	  	
	            	  	content.startElement(CAT_NS,"catalogMember",catPrefix+":catalogMember",nullAttributes);
	                  
	                  int ref = r.getInt(1);
	                  String guid = r.getString(2);
	                  String name = r.getString(3);
	                  String objType = r.getString(4);
	                  AttributesImpl atts = new AttributesImpl();
	                  
	                  // The id attribute uses the "cat." prefix, e.g. object 42 gives "cat.42".
	                  atts.addAttribute("","id","id","","cat."+ref);
	                  atts.addAttribute("","guid","guid","",guid);
	                  // A resource without a name in this language gets no name attribute.
	                  if (name != null)
	                  atts.addAttribute("","name","name","",name);
	                  atts.addAttribute("","obj_type","obj_type","",objType);
	                  
	                 content.startElement(CAT_NS,"Ref",catPrefix+":Ref",atts);
	                 content.endElement(CAT_NS, "Ref", catPrefix+":Ref");
	                 content.endElement(CAT_NS,"catalogMember",catPrefix+":catalogMember");
	                  
	                  
	              }

	             
	               r.close();
	               s.close();
	          }
	          catch (Exception ex){
	              // SQL or SAX errors are logged and stop output; elements already written remain.
	              ctx.Log(ex.getMessage());
	          }

			
		}
	}

	protected String buildInClause(HashSet<Integer> ids)
	    {
	        if (ids.size() == 0)
	            return null;
	        StringBuffer sb = new StringBuffer();
	        for (Integer i:ids)
	        {
	            if (sb.length()==0)
	                sb.append("("+i.toString());
	            else sb.append("," + i.toString());
	        }
	        sb.append(")");

	        return sb.toString();
	    }
}
