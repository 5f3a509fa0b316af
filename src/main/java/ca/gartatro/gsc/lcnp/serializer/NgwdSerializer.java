/*
 * Drives a catalog query: it opens a Catalog element on the context's SAX handler, collects
 * matching object ids in a FeatureBuffer, then writes each as a catalogMember through
 * NgwdCatalogDocument, followed by outer references. The constructor loads the type catalog from
 * the context's connection and records any failure in the status string instead of throwing.
 * processQuery reuses that catalog and rebinds its statements to the serializer's language on
 * every call.
 */
package ca.gartatro.gsc.lcnp.serializer;

import ca.gartatro.gsc.lcnp.serializer.query.FeatureBuffer;
import ca.gartatro.gsc.lcnp.serializer.query.QueryAnalyser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Serializes NgwdObjects to a catalog
 *
 */

public class NgwdSerializer {
    /**
     * assigned database connection
     */
    private Connection conn;
	
	protected ContentHandler content; 
	protected LexicalHandler lex;
	
	public static String CAT_NS = "urn:x-ngwd:cat";

    /**
     * connection status
     */

    private String connectionStatus = "OK";

    private NgwdTypeCatalog catalog;

    public NgwdTypeCatalog getTypeCatalog()
    {
        return catalog;
    }

    private String language;

    protected IContext ctx;
    public String getStatus()
    {
        return connectionStatus;
    }

    /**
     * Creates new Serializer
     * @param context serialization context
     * @param language language code
     */

    public NgwdSerializer(IContext context, String language)
    {
        try   {
        	
        	ctx = context;
        	conn = context.getConnection();
            // continue

            connectionStatus = "OK";
            this.language = language;
            catalog = new NgwdTypeCatalog(context,language);

        }
        catch (Exception ex) {
            connectionStatus = ex.getMessage();
        }
    }

    /**
     * Process query fetching
     * @param jobs query jobs
     * @param maxFeatures max count of features returned
     * @param maxDepth max depth of drill down
     * @param sessionId session id
     * @throws SQLException
     */

    public void processQuery( QueryJob[] jobs,int maxFeatures,int maxDepth,int sessionId) throws SQLException
    {

    	content = ctx.getContentHandler();
    	lex = ctx.getLexicalHandler();
    	
    	// Both sets are handed to the document; rootItems is filled from the buffer before any
    	// member is written.
    	HashSet<Integer> alreadyUsed = new HashSet<Integer>();
    	HashSet<Integer> rootItems = new HashSet<Integer>();
    	
        
        NgwdCatalogDocument doc = new NgwdCatalogDocument(catalog,ctx, alreadyUsed,rootItems);
        doc.maxLevel = maxDepth;
        doc.maxEntity = maxFeatures;
        // Rebuilds every type's statement for this language, outside the try, so its SQLException
        // reaches the caller.
        catalog.prepareLanguageBinding(this.language);
        try   {
        	
             // Prefix mappings are opened only when the context has not declared them, and closed
             // under the same tests after Catalog ends.
             if (!ctx.isCatalogDeclared())
            	 content.startPrefixMapping(ctx.getCatPrefix(),CAT_NS);
            if (!ctx.isGmlDeclared())
           	 content.startPrefixMapping(ctx.getGmlPrefix(), GMLSerializer.GML_NS);

           
            content.startElement(CAT_NS,"Catalog", "cat:Catalog",new AttributesImpl());
            FeatureBuffer fb = new FeatureBuffer(ctx,false);

            // When the buffer already reports a result, the jobs are not run and the buffered rows
            // are used.
            if (!fb.hasBufferedResult())
            {
              for (QueryJob j:jobs)
              {
            	  String sql = null;
            	  List<Object[]> values = null;
            	  if (j.filter!=null)
                   {
                      // exec from query
                      QueryAnalyser qa = new QueryAnalyser(doc.catalog,j.typeName,j.filter);
                      qa.setStrict(ctx.isStrict());
                      // Filtered jobs are turned into SQL by the query analyser, with strict mode
                      // taken from the context.
                      // A filter naming an unknown type, property or operator fails this job alone.
                      try {
                          sql = qa.getSQLStatement( -1);
                      } catch (SQLException ex) {
                          ctx.Log(ex.getMessage());
                          continue;
                      }
                      values = qa.getValues();
                      
                   }
                   else
                   {
                      // fallback
                      NgwdObjectDescription o = catalog.getObjectDescription(j.typeName.toLowerCase());
                      if (o == null)
                      {
                          ctx.Log("Unknown type: " + j.typeName);
                          continue;
                      }
                      // Unfiltered jobs select every row of the type's table by lower-cased name;
                      // in strict mode only rows of that exact type are kept, e.g. type id 7
                      // appends "WHERE obj_type = 7".
                      sql = "SELECT ? as q,id,obj_type FROM " + o.getName();
                      if (ctx.isStrict())
                      {
                          sql += " WHERE obj_type = " + o.getId();
                      }
                   }
                   fb.processCollection(sql, values, maxFeatures);
            	  
              }
        
      
            }
            fb.fillRootItems(rootItems);
            // Each row gives the member id in column 2 and its type in column 3; the statement and
            // its result set are closed whatever happens while members are written.
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(fb.getSql())) {
                // execute the root element (it will drill down); catalog members are level 0
                while (rs.next())
                    doc.serializeProperty("catalogMember",rs.getInt(2),rs.getInt(3),0);
            }
            
            // Outer references are written inside Catalog, after all members.
            doc.serializeOuterRef();
            content.endElement(CAT_NS,"Catalog", "cat:Catalog");
            if (!ctx.isCatalogDeclared())
            	content.endPrefixMapping(ctx.getCatPrefix());
            if (!ctx.isGmlDeclared())
            	content.endPrefixMapping(ctx.getGmlPrefix());
            fb.cleanup();
           
          
        }
        catch (Exception ex)
        {
        	// Errors inside the block are printed, logged and passed on to the caller; output may
        	// stop partway.
        	System.out.println("Exception " + ex.getMessage());
        	
            ctx.Log(ex.getMessage());
            throw new SQLException(ex.getMessage(), ex);
        }
    }
}
