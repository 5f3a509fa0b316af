/*
 * Loads every object type from s_class and every association from s_assoc when constructed,
 * building a description per type and preparing its fetch statement for the given language. The
 * sqlcollection type gets the subclass that refreshes its data first. Types are indexed by id and
 * by name, and lookups return null for unknown keys. prepareLanguageBinding rebuilds all
 * statements for another language, and clear closes them.
 */
package ca.gartatro.gsc.lcnp.serializer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Catalog of serialisable object types
 *
 */

public class NgwdTypeCatalog {
    private Hashtable<Integer,NgwdObjectDescription> ngwdObjects = new Hashtable<Integer,NgwdObjectDescription>();
    private Hashtable<Integer,NgwdProperty> ngwdProperties = new Hashtable<Integer,NgwdProperty>();
    private Hashtable<String,NgwdObjectDescription> ngwdObjectByName = new Hashtable<String,NgwdObjectDescription>();
    private Connection conn;
    private String language = "en";
    public String getLanguage()
    {
        return language;
    }
    
    /**
     * Resolves an object id to its guid from t_object; a missing row or any error yields
     * "urn:ogc:def:null".
     */
    public String getUrn(int propTarget) {
    	 
    	 // The statement, and its result set with it, is closed on every path.
    	 try (Statement stmt = conn.createStatement()) {
         ResultSet rs = stmt.executeQuery("SELECT guid FROM t_object WHERE id = "+propTarget);
         String r = "urn:ogc:def:null";
         if (rs.next())
             r = rs.getString(1);
         rs.close();
         stmt.close();
         return r;
    	 }
    	 catch (Exception ex) 
    	 {
    	 	return "urn:ogc:def:null";
    	 }
    	
     }
    
    protected IContext context;
    
    public IContext getContext() { return context; }
    /// <summary>
    /// Creates new type catalog
    /// </summary>
    /// <param name="context">context providing the database connection</param>
    /// <param name="language">language</param>
    public NgwdTypeCatalog(IContext context,String language)
    {
       this.context = context;
       conn = context.getConnection();
       this.language = language;

        // All loading shares one try: a failure on any type or association stops loading and is
        // logged, leaving the tables with what was read before it. The statement is closed on
        // every path.
        try (Statement st = conn.createStatement()) {

            // substring(table_name,3) drops the first two characters, e.g. "t_sample" becomes
            // "sample", which is used as type name and view prefix.
            ResultSet rs = st.executeQuery("select tbl_id,p_tbl_id,substring(table_name,3) from s_class");
            while (rs.next())
            {
            	NgwdObjectDescription ngd;
            	if (rs.getString(3).equalsIgnoreCase("sqlcollection"))
            	{
            		ngd = new NgwdSqlCollectionDescription(rs.getInt(1),rs.getInt(2),rs.getString(3),this,context);
            	}
            	else ngd = new NgwdObjectDescription(rs.getInt(1),rs.getInt(2),rs.getString(3),this,context);

                ngd.CreateStatement(conn,language);
                ngwdObjects.put(ngd.getId(),ngd);
                ngwdObjectByName.put(ngd.getName(),ngd);
            }
            rs.close();
            rs = st.executeQuery("select assoc_id,assoc_name from s_assoc");
            while (rs.next())
            {
                int p_id = rs.getInt(1);
                
                String p_name = rs.getString(2);
                NgwdProperty p = new NgwdProperty(p_id,p_name);

                // Keyed by assoc_id; a duplicate id replaces the earlier property.
                ngwdProperties.put(p_id,p);

            }
            rs.close();
            st.close();
            
        }
        catch (Exception e)
        {
            context.Log("Error loading the type catalog: " + e.getMessage());
       }
    }
    /// <summary>
    /// Changes language binding for all 
    /// serialisable objects by recreating their statements
    /// </summary>
    /// <param name="lg">language code</param>

    public void prepareLanguageBinding(String lg)
      throws SQLException
    {

        // Each description replaces its fields and prepared statement with ones for lg, and the
        // catalog's language becomes lg.
        language = lg;
        Enumeration<NgwdObjectDescription> obj  = ngwdObjects.elements();
        while (obj.hasMoreElements())
          obj.nextElement().CreateStatement(conn,lg);

    }
    public NgwdObjectDescription getObjectDescription(int id)
    {
        return ngwdObjects.get(id);
    }
    public NgwdObjectDescription getObjectDescription(String name)
    {
        return ngwdObjectByName.get(name);
    }

    /// <summary>
    /// Gets all serialisable objects
    /// </summary>

    public Hashtable<Integer,NgwdObjectDescription> getObjects()
    {
        // The live table is returned, so changes by callers affect the catalog.
        return(ngwdObjects);
    }

    /// <summary>
    /// Gets all serialisable properties
    /// </summary>

    public Hashtable<Integer,NgwdProperty> getProperties()
    {
        return(ngwdProperties);
    }
    public void clear()
    {
        // Closes every prepared statement before dropping the descriptions held by id and by name.
        Enumeration<NgwdObjectDescription> obj  = ngwdObjects.elements();
        while (obj.hasMoreElements())
          obj.nextElement().clear();
        ngwdObjects.clear();
        ngwdObjectByName.clear();
    }
}
