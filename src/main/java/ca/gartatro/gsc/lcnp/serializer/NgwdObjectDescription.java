/*
 * Describes one object type backed by a per-language view and writes a single object of that type,
 * with its associations, to a catalog document. CreateStatement must run first: it reads the
 * view's columns from database metadata, builds one NgwdField per column, and prepares a SELECT
 * filtered by id. GenerateDocument then runs that statement, emits each field as a literal or a
 * geometry, and emits every association row as a property at the given level. The connection and
 * prepared statement are kept between calls and released by clear.
 */
package ca.gartatro.gsc.lcnp.serializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;

public class NgwdObjectDescription {
	
	private NgwdTypeCatalog parentCatalog;
	private int s_class_id;
	private String tbl_name;
	private String entityName;
	private int parent_s_class_id=0;
	private NgwdObjectDescription parent_object=null;
    /**
     * Fields keyed by column name; Hashtable iteration order is not column order, so fields are
     * emitted in no fixed order.
     */
    private Hashtable<String,NgwdField> fld = new Hashtable<String,NgwdField>();
    private IContext context;
    private PreparedStatement stmt;
    private String genericSQL;
    protected Connection conn;
    /**
     * Creates new SerializableObject
     * @param id sclassId (obj_type)
     * @param tbl_name tableName (tablefor obj)
     */
	
	public NgwdObjectDescription(int id,int p_id, String tbl_name,NgwdTypeCatalog pCatalog,IContext context)  {
		super ();
		this.parentCatalog = pCatalog;
		this.context = context;
		s_class_id = id;
		parent_s_class_id = p_id;
		this.tbl_name = tbl_name;
		// Entity element name is the table name with its first letter upper-cased, e.g. "sample"
		// becomes "Sample"; an empty table name would throw here.
		entityName = tbl_name.substring(0,1).toUpperCase() + tbl_name.substring(1);
	}
	
	public String getName()
    {
        return tbl_name;
    }
    /**
     * Gets serialisable object's obj_type
     */

    public int getId()
    {
        return s_class_id;
    }

    public String getSql()
    {
        return genericSQL;
    }

    /**
     * Create a fetching statement
     * @param cn connection
     * @param language language suffix of the view
     */

    public void CreateStatement(Connection cn,String language)
    throws SQLException
    {
    	this.conn = cn;
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        boolean firstEntry = true;
        // Columns come from schema "ngwd", view <table>_<language>, e.g. "sample" with "en" reads
        // "sample_en"; seq follows metadata order, the same order the SELECT list is built in, so
        // each field's sequence is its select position.
        ResultSet columns = cn.getMetaData().getColumns(null,"ngwd",tbl_name+"_"+language,"%");
        int seq = 0;
        while (columns.next()) {
        	
        	// build select statement
            if (firstEntry) {
                sql.append(getColumnInvocation(columns.getString("COLUMN_NAME"),columns.getString("TYPE_NAME")));
                firstEntry = false;
            }
            else sql.append(","+getColumnInvocation(columns.getString("COLUMN_NAME"),columns.getString("TYPE_NAME")));
            // for speed put fields to hashtable
            fld.put(columns.getString("COLUMN_NAME"),
            		new NgwdField(columns.getString("COLUMN_NAME"),columns.getString("TYPE_NAME"),++seq,context));
           
        }
        columns.close();

        sql.append(" FROM "+tbl_name+"_"+language);
        // genericSQL keeps the query without the id condition; only the prepared statement is
        // filtered by id.
        genericSQL = sql.toString();

        sql.append(" WHERE id = ?");
        stmt = cn.prepareStatement(sql.toString());
     }
    
	protected String getColumnInvocation(String fieldName, String fieldType) {
		// Geometry columns are converted to text in the database, astext for gml and assvg
		// otherwise, and aliased back to the column name, e.g. "astext(geom) AS geom".
		if (fieldType.equals("geometry")) {
			if (context.getParameterValue("format").equals("gml"))
			{
				return "astext("+fieldName+") AS "+fieldName;
			}
			return "assvg("+fieldName+") AS "+fieldName;
		}
		return fieldName;
	}

    /**
     * Clears the fetching statement
     */

    public void clear()
    {
        try   {
        // Any failure while closing, including a statement that was never created, is ignored.
        stmt.close();
        }
        catch (Exception ex) {}
     }
   
 
    /**
     * generates XML Document for an object
     * @param target Result handler
     * @param id id of entity
     * @param level depth level (for recursion)
     */

    public void GenerateDocument  (NgwdCatalogDocument target, int id,int level)
   
 
    {
		// The hook runs before the start tag and before the fetch, so a subclass can update data
		// the view will read.
		executeBeforeSerialize (id);
    	target.startEntity (entityName,id);
        try {
            stmt.setInt(1,id);
            ResultSet rs = stmt.executeQuery();
            // Only the first row is used; if no row exists, the reads below throw and the error
            // goes to the catch at the end.
            rs.next();
            
            Iterator<NgwdField> fields = fld.values().iterator();
            // Requires a guid column in the view; without it this throws and the fields are not
            // written.
            rs.getString("guid");
            
            //process every field
            while (fields.hasNext()) {
                NgwdField thisField = fields.next();
                if (thisField.getConvType()==NgwdField.TagConvType.AS_GEOM) 
                {
                    // Geometries use only the first string and get an id built from the object id,
                    // e.g. id 42 gives "cat.geom.42".
                    target.serializeGeometry(thisField.getTagName(),thisField.convertToString(rs)[0],"cat.geom."+id);
                }
                else target.serializeLiteral(thisField.getTagName(),thisField.convertToString(rs));
                
                
            }
            rs.close();
            
            // serialize associations
            
            Statement assocStmt = conn.createStatement();
            // Association rows for this source id give the target id (d_id), association name and
            // target type, passed to serializeProperty with the current level.
            ResultSet assoc = assocStmt.executeQuery("SELECT d_id,assoc_name,obj_type FROM vw_assoc_link where s_id = " + id);
            try {
            	
                while (assoc.next()) {
                    target.serializeProperty(assoc.getString(2), assoc.getInt(1),assoc.getInt(3),level);
                }
            }
            catch (Exception ex) 
            {
                // Errors while reading associations are only logged; the finally closes both
                // result set and statement, and endEntity below still runs.
                context.Log(ex.getMessage());
            }
            finally 
            {
                assoc.close();
                assocStmt.close();
            }
            // closing
            target.endEntity(entityName);
        }
        catch (Exception ex) 
        {
            // Any earlier failure is reported through the target's log, and the entity is closed.
            target.log ("Error for "+entityName,ex);
            target.endEntity(entityName);
        }
  }
    /**
     * Gets Field by name (for performance no existence test is done)
     */
  public NgwdField getField(String name)
  {
      // Returns null for an unknown name.
      return fld.get(name);
  }
  
  /**
   * Does nothing here; subclasses override it to prepare data before an object is fetched.
   */
  protected void executeBeforeSerialize(int id) {}
  
  
  
}
