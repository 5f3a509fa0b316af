/*
 * Caches the object ids that a filter produces in two database tables, keyed by the md5 hash of
 * the filter text. The constructor either reuses the id of a stored query with the same hash or
 * takes a new id from a sequence and inserts a catalog row. processCollection then stores result
 * rows under that id, and getSql and fillRootItems read them back. Every method shares the single
 * id. Errors are logged rather than thrown, so a failed create leaves id at -1.
 */
package ca.gartatro.gsc.lcnp.serializer.query;

import ca.gartatro.gsc.lcnp.serializer.IContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;

public class FeatureBuffer {
    private IContext ctx;
    private int id;
    private boolean alreadyExtracted=false;

    public FeatureBuffer(IContext ctx,boolean forceRequest) {
        this.ctx=ctx;
        int oldId=-1;
        if (!forceRequest) {
            // checkIfExtracted returns -1 both when no row matches and when the lookup fails, and
            // either case leads to creating a new query.
            oldId=checkIfExtracted(ctx.getFilterText());
        }

        if (oldId==-1) {
            ctx.Log("fb:create new");
            id=createQuery(ctx.getFilterText());
        } else {
            id=oldId;
            // Callers can then read the stored rows through getSql instead of filling them again.
            alreadyExtracted=true;
        }
    }

    protected int createQuery(String wfsQuery) {
        int newId=-1;
        ctx.Log("we must create the query:" +wfsQuery);
        String insertSql="INSERT INTO q_catalog_query (query_id,query_filter,query_hashcode) values (?,?,md5(?))";
        // Statements are closed on every path, here and in the methods below.
        try (Statement stmt=ctx.getConnection().createStatement();
             PreparedStatement pstmt=ctx.getConnection().prepareStatement(insertSql)) {
            // The id is drawn before the insert so the same value becomes the catalog key and the
            // return value.
            ResultSet rs=stmt.executeQuery("select nextval('s_assoc_const_assoc_cont_id_seq')");
            if (rs.next()) {
                newId=rs.getInt(1);
            }
            rs.close();
            stmt.close();
           ctx.Log(insertSql);
            pstmt.setInt(1,newId);
            pstmt.setString(2,wfsQuery);
            // The filter is bound twice: once stored as is, and once hashed by md5 in SQL so that
            // checkIfExtracted's hash lookup matches it.
            pstmt.setString(3,wfsQuery);
            pstmt.execute();
            pstmt.close();
        } catch (Exception ex) {
            ctx.Log(ex.getMessage());
        }
        return newId;
    }

    /**
     * If several catalog rows share the hash, only the first row returned is used.
     */
    protected int checkIfExtracted(String filter) {
        int cached_id=-1;
        try (PreparedStatement stmt=ctx.getConnection().prepareStatement("SELECT query_id FROM q_catalog_query WHERE query_hashcode = md5(?)")) {
            stmt.setString(1,filter);
            ResultSet rs= stmt.executeQuery();
            if (rs.next()) {
                cached_id=rs.getInt(1);
            }
            rs.close();
            stmt.close();
            return cached_id;
        } catch (Exception ex) {
            ctx.Log("check cached query "+ex.getMessage());
            return -1;
        }
    }

    public boolean hasBufferedResult() {
        return alreadyExtracted;
    }

    public String getSql() {
       return "SELECT query_id,object_id,obj_type FROM q_query_result where query_id = "+id;
    }


    /**
     * sql must be a SELECT yielding query_id, object_id and obj_type. Its first placeholder takes
     * the id, then one placeholder per values entry, each entry being a value and its
     * java.sql.Types code. For example, two entries bind 1 to id, 2 and 3 to the values, and 4 and
     * 5 to id for the EXCEPT subquery.
     */
    public void processCollection(String sql,List<Object[]> values,int limit) {
        String isql="";
        try {
            // EXCEPT drops rows already stored for this id, so repeated calls add no duplicates.
            isql = "INSERT INTO q_query_result (query_id,object_id,obj_type) "+sql+" EXCEPT (SELECT ? as qid,object_id,obj_type FROM q_query_result where query_id = ?)";

            // A limit of -1 means no limit, and the LIMIT applies to the result after EXCEPT.
            if (limit>-1) {
                isql+=" LIMIT " +limit;
            }
            try (PreparedStatement pstmt=ctx.getConnection().prepareStatement(isql)) {
            pstmt.setInt(1, id);
            int n=2;
            if (values!=null) {
                for (Object[] v:values) pstmt.setObject(n++,v[0],(Integer)v[1]);
            }
            pstmt.setInt(n, id);
            pstmt.setInt(n+1,id);
            pstmt.execute();
            pstmt.close();
            }
        } catch (Exception ex) {
            ctx.Log(ex.getMessage()+"\n"+isql);
        }
    }

    /**
     * Removes catalog rows whose create_date is more than 20 minutes old, and ignores any error.
     */
    public void cleanup() {
        try (Statement stmt=ctx.getConnection().createStatement()) {
            stmt.execute("DELETE FROM q_catalog_query WHERE age(create_date) > '20 minutes'");
            stmt.close();
        } catch (Exception ex) {
        }
    }

    public void fillRootItems(HashSet roots) {
        // The set is cleared first, so after an error it holds only the ids read before the
        // failure.
        roots.clear();
        try (Statement stmt=ctx.getConnection().createStatement()) {
            ResultSet rs=stmt.executeQuery("SELECT object_id FROM q_query_result where query_id = "+id);
            while (rs.next()) {
                roots.add(rs.getInt(1));
            }
            rs.close();
            stmt.close();
        } catch (Exception ex) {
            ctx.Log(ex.getMessage());
        }
    }
}
