/*
 * A table node in the query tree: it holds outgoing links keyed by alias and writes its part of
 * the SQL from list and join conditions recursively. Literal links end a branch and add no table
 * or join. Other links point to a child table node, which is visited depth-first.
 */
package ca.gartatro.gsc.lcnp.serializer.query;

import java.util.Hashtable;
import java.util.Iterator;

public class TableNode extends GraphNode {
	private Hashtable<String, LinkNode> links = new Hashtable<String, LinkNode>();

	public TableNode(String name, QueryGraph g) {
		super(name, g);
	}

	public void AddLink(LinkNode l) {
		// Links are keyed by their alias, so a second link with the same name to another table is
		// kept beside the first.
		links.put(l.getAlias(), l);
	}

	/**
	 * Iteration follows Hashtable order, not insertion order, and an empty node makes next() throw
	 * NoSuchElementException.
	 */
	public LinkNode getFirstLink() {
		Iterator<LinkNode> l = links.values().iterator();
		return l.next();
	}

	public String getAlias() {
		return "t" + n_id;
	}

	public void getFromClause(StringBuffer buffer, boolean isRoot) {
		if (!isRoot)
			buffer.append(",");
		// Example: table Station with language en and alias t0 gives "station_en t0", and each
		// child is preceded by a comma.
		buffer.append(name.toLowerCase()+"_"+g.getLanguage()+" " + getAlias());
		Iterator<LinkNode> l = links.values().iterator();
		while (l.hasNext()) {
			LinkNode ln = l.next();
			if (ln.getTarget() != null) {
				buffer.append("," + ln.getFromClause());
				ln.getTarget().getFromClause(buffer, false);
			}
		}
	}

	public LinkNode FindLinkNode(LinkNode ln) {
		String name = ln.getName();
		Iterator<LinkNode> l = links.values().iterator();
		while (l.hasNext()) {
			LinkNode n = l.next();
			if (n.getName().equals(name) && n.getIsLiteral())
				return n;
		}
		return null;
	}

	public LinkNode FindLinkNode(LinkNode ln, TableNode tn) {
		String lName = ln.getName();
		String tName = tn.getName();
		Iterator<LinkNode> l = links.values().iterator();
		while (l.hasNext()) {
			LinkNode n = l.next();
			if (n.getName().equals(lName) && n.getTarget().getName().equals(tName))
				return n;
		}
		return null;
	}

	public String buildJoinClause() {
		StringBuilder sb = new StringBuilder();

		// Conditions are joined with " AND ", and each child's conditions follow its parent's
		// link; a node with only literal links gives an empty string.
		for (LinkNode ln : links.values()) {
			if (ln.getIsLiteral()) {
			} else {
				String sql = ln.getJoinCondition(this);
				if (sb.length() == 0) {
					sb.append(sql);
				} else {
					sb.append(" AND " + sql);
				}
				String tgSql = ln.getTarget().buildJoinClause();
				if (tgSql.length() > 0){
					sb.append(" AND "+tgSql);
				}
			}
		}
		return sb.toString();
	}

	public String fromClause() {
		return name + " " + getAlias();
	}
}
