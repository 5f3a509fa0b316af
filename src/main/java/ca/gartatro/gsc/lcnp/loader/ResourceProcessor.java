/*
 * Loads a parsed resource document into the ngwd database in two passes. First loadDictionaries
 * reads s_class, s_assoc and the column metadata of each class table into lookup tables that every
 * later step reads. Then each resource gets its t_object row and one row per table of its type
 * chain, inside its own transaction, which is committed or rolled back on its own. Associations
 * are inserted only after every resource has been tried, so a ref may name a resource that comes
 * later in the document. Results and errors go to the sink.
 */
package ca.gartatro.gsc.lcnp.loader;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads a resource document into the ngwd database. Each child element of the root is one
 * resource: its local name is a type (s_class.table_name less "t_"), its guid attribute its guid.
 * Its children are columns of the type's table or of its parent types' tables (an element with a
 * lang attribute sets that field of a composite column, repeated elements fill an array column,
 * geometry columns take WKT), or associations named as an s_assoc kind whose ref attribute holds
 * another resource's guid. A resource that can't be loaded is reported and skipped.
 */
public class ResourceProcessor {
	private Connection conn;
	private ILogEventSink sink;
	/** type name to { tbl_id, p_tbl_id } */
	private Hashtable<String, int[]> types = new Hashtable<String, int[]>();
	/**
	 * Maps tbl_id to the full table name as s_class gives it, prefix included.
	 */
	private Hashtable<Integer, String> tables = new Hashtable<Integer, String>();
	/**
	 * Maps s_assoc name to assoc_id; a child element with one of these names is read as an
	 * association, not as a column.
	 */
	private Hashtable<String, Integer> assocs = new Hashtable<String, Integer>();
	/** table to its column names and type names */
	private Hashtable<String, Map<String, String>> columns = new Hashtable<String, Map<String, String>>();

	public ResourceProcessor(Connection conn, ILogEventSink sink) {
		this.conn = conn;
		this.sink = sink;
	}

	public void process(Element root) {
		sink.notify(getClass(), "loading " + root.getLocalName());
		int loaded = 0;
		// Restored in finally, so the caller gets its connection back in the mode it gave; the
		// initial true only matters if getAutoCommit itself throws.
		boolean autoCommit = true;
		try {
			autoCommit = conn.getAutoCommit();
			loadDictionaries();
			// Holds every guid of the document, so insertResource accepts a ref to a resource that
			// is not loaded yet; the association row itself is written in the second pass.
			HashSet<String> guids = new HashSet<String>();
			for (Element r : children(root))
				guids.add(r.getAttribute("guid"));

			ArrayList<Element> done = new ArrayList<Element>();
			for (Element r : children(root)) {
				// Set again for each resource because commit and rollback end the transaction; the
				// t_object row and the table rows of one resource stand or fall together.
				conn.setAutoCommit(false);
				try {
					String error = insertResource(r, guids);
					if (error != null) {
						conn.rollback();
						sink.logError(getClass(), r.getLocalName() + " " + r.getAttribute("guid") + ": " + error);
						continue;
					}
					conn.commit();
					done.add(r);
				} catch (SQLException ex) {
					// A database error, such as a value the CAST rejects, drops only this
					// resource; if the rollback itself throws, the outer catch ends the whole
					// load.
					conn.rollback();
					sink.logError(getClass(), r.getLocalName() + " " + r.getAttribute("guid") + ": " + ex.getMessage());
				}
			}
			// Each association insert now runs on its own; a resource whose association fails
			// stays in the database but is neither reported nor counted.
			conn.setAutoCommit(true);
			for (Element r : done) {
				if (insertAssociations(r)) {
					sink.report("resource loaded", "loaded", r.getLocalName(), r.getAttribute("guid"));
					loaded++;
				}
			}
		} catch (SQLException ex) {
			// Reached when the dictionaries can't be read or a commit, rollback or mode change
			// fails; resources already committed stay.
			sink.logError(getClass(), ex);
		} finally {
			try {
				conn.setAutoCommit(autoCommit);
			} catch (SQLException ex) {
			}
		}
		sink.notify(getClass(), loaded + " resources loaded");
	}

	private void loadDictionaries() throws SQLException {
		Statement st = conn.createStatement();
		ResultSet rs = st.executeQuery("select tbl_id,p_tbl_id,table_name from s_class");
		while (rs.next()) {
			// substring(2) drops the two-character prefix, so a table_name of t_feature gives the
			// type feature.
			types.put(rs.getString(3).substring(2), new int[] { rs.getInt(1), rs.getInt(2) });
			tables.put(rs.getInt(1), rs.getString(3));
		}
		rs.close();
		rs = st.executeQuery("select assoc_id,assoc_name from s_assoc");
		while (rs.next())
			assocs.put(rs.getString(2), rs.getInt(1));
		rs.close();
		st.close();
		DatabaseMetaData md = conn.getMetaData();
		for (String table : tables.values()) {
			Map<String, String> cols = new LinkedHashMap<String, String>();
			// Columns are read from the ngwd schema, in database order; a table with no columns
			// there gets an empty map, so every resource column aimed at it is unknown.
			rs = md.getColumns(null, "ngwd", table, "%");
			while (rs.next())
				cols.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"));
			rs.close();
			columns.put(table, cols);
		}
	}

	/** Returns why the resource can't be loaded, or null once its rows are written. */
	private String insertResource(Element r, HashSet<String> guids) throws SQLException {
		int[] type = types.get(r.getLocalName());
		if (type == null)
			return "unknown type";
		// the type's tables, root type first
		ArrayList<String> chain = new ArrayList<String>();
		// Walks up through p_tbl_id, inserting at the front, and stops at the first id that is not
		// a tbl_id; a type whose table has a parent P with no known parent gives [P, own table].
		for (Integer t = type[0]; tables.containsKey(t); t = types.get(tables.get(t).substring(2))[1])
			chain.add(0, tables.get(t));

		Hashtable<String, Map<String, ArrayList<String>>> values = new Hashtable<String, Map<String, ArrayList<String>>>();
		for (String table : chain)
			values.put(table, new LinkedHashMap<String, ArrayList<String>>());
		for (Element c : children(r)) {
			String name = c.getLocalName();
			if (assocs.containsKey(name)) {
				if (!guids.contains(c.getAttribute("ref")) && findId(c.getAttribute("ref")) < 0)
					return "ref " + c.getAttribute("ref") + " names no resource";
				continue;
			}
			String table = null;
			// The chain is root first, so when several of its tables have the column, the last
			// match, the most derived table, gets the value.
			for (String t : chain)
				if (columns.get(t).containsKey(name))
					table = t;
			// id is refused because each row's id is bound from the new t_object row.
			if (table == null || name.equals("id"))
				return "unknown column " + name;
			String lang = c.getAttribute("lang");
			if (lang.length() > 0) {
				// The lang value is spliced into the INSERT's column list, so only an identifier
				// is accepted.
				if (!lang.matches("[A-Za-z_][A-Za-z0-9_]*"))
					return "invalid lang " + lang;
				name = name + "." + lang;
			}
			if (!values.get(table).containsKey(name))
				values.get(table).put(name, new ArrayList<String>());
			// Repeated elements collect in document order; each composite field key such as
			// name.en gets its own list.
			values.get(table).get(name).add(c.getTextContent().trim());
		}

		// RETURNING id gives the new object's id, which becomes the id of every table row in the
		// chain.
		PreparedStatement ps = conn.prepareStatement("INSERT INTO t_object (guid,obj_type) VALUES (?,?) RETURNING id");
		ps.setString(1, r.getAttribute("guid"));
		ps.setInt(2, type[0]);
		ResultSet rs = ps.executeQuery();
		rs.next();
		int id = rs.getInt(1);
		ps.close();

		for (String table : chain) {
			Map<String, String> cols = columns.get(table);
			StringBuffer names = new StringBuffer("id");
			StringBuffer params = new StringBuffer("?");
			// A depth value on an int4 column adds depth and CAST(? AS int4); name.en and any
			// array column, whose type name starts with an underscore, keep a plain ?; geometry
			// text is parsed as WKT in SRID 4326.
			for (String name : values.get(table).keySet()) {
				String colType = cols.get(name.split("\\.")[0]);
				names.append("," + name);
				if (colType.equals("geometry"))
					params.append(",ST_GeomFromText(?,4326)");
				else if (colType.startsWith("_") || name.indexOf('.') > 0)
					params.append(",?");
				else
					params.append(",CAST(? AS " + colType + ")");
			}
			ps = conn.prepareStatement("INSERT INTO " + table + " (" + names + ") VALUES (" + params + ")");
			ps.setInt(1, id);
			int n = 2;
			for (String name : values.get(table).keySet()) {
				ArrayList<String> v = values.get(table).get(name);
				// Looked up by the full key, so a lang field finds no type and is bound as a
				// string; an array column gets every collected value, with the element type taken
				// from the name less its underscore, any other column only the first.
				String colType = cols.get(name);
				if (colType != null && colType.startsWith("_"))
					ps.setArray(n++, conn.createArrayOf(colType.substring(1), v.toArray()));
				else
					ps.setString(n++, v.get(0));
			}
			// A table of the chain that received no values still gets a row holding only the id.
			ps.executeUpdate();
			ps.close();
		}
		return null;
	}

	private boolean insertAssociations(Element r) {
		boolean ok = true;
		for (Element c : children(r)) {
			// Column children were already written by insertResource; only associations are
			// handled here.
			if (!assocs.containsKey(c.getLocalName()))
				continue;
			try {
				PreparedStatement ps = conn.prepareStatement(
						"INSERT INTO t_assoc (s_id,d_id,assoc_id) SELECT s.id,d.id,? FROM t_object s,t_object d WHERE s.guid = ? AND d.guid = ?");
				ps.setInt(1, assocs.get(c.getLocalName()));
				ps.setString(2, r.getAttribute("guid"));
				ps.setString(3, c.getAttribute("ref"));
				// The SELECT yields no row when either guid lacks a t_object, so a count other
				// than 1 means the ref matched nothing in the database, for example a document
				// resource that failed to load.
				if (ps.executeUpdate() != 1) {
					ok = false;
					sink.logError(getClass(), r.getAttribute("guid") + ": ref " + c.getAttribute("ref") + " names no resource");
				}
				ps.close();
			} catch (SQLException ex) {
				ok = false;
				sink.logError(getClass(), ex);
			}
		}
		return ok;
	}

	/**
	 * Returns -1 when no object has the guid; closing the statement also closes its result set.
	 */
	private int findId(String guid) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("SELECT id FROM t_object WHERE guid = ?");
		ps.setString(1, guid);
		ResultSet rs = ps.executeQuery();
		int id = rs.next() ? rs.getInt(1) : -1;
		ps.close();
		return id;
	}

	/**
	 * Collects only direct element children, in document order, skipping text and comments between
	 * them.
	 */
	private static ArrayList<Element> children(Element parent) {
		ArrayList<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}
}
