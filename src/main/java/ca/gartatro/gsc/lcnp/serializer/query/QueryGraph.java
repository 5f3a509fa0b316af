/*
 * Maps slash-separated paths onto a tree of table and link nodes rooted at one type, and turns
 * that tree into SQL from and join text. The constructor indexes the catalog's object descriptions
 * by name and its properties by association name. addPath walks or grows the tree from the root,
 * reusing existing links, and both clause builders recurse from the root node.
 */
package ca.gartatro.gsc.lcnp.serializer.query;

import ca.gartatro.gsc.lcnp.serializer.NgwdField;
import ca.gartatro.gsc.lcnp.serializer.NgwdObjectDescription;
import ca.gartatro.gsc.lcnp.serializer.NgwdProperty;
import ca.gartatro.gsc.lcnp.serializer.NgwdTypeCatalog;

import java.util.Hashtable;

/* this object describes the basic elements dealing
 * with the relational mapping
 */
public class QueryGraph {
	private int nextId = 0;
	private TableNode rootNode;
	private Hashtable<String, NgwdObjectDescription> tables = new Hashtable<String, NgwdObjectDescription>();
	private Hashtable<String, NgwdProperty> links = new Hashtable<String, NgwdProperty>();
	private NgwdTypeCatalog catalog;

	public String getLanguage(){
		return catalog.getLanguage();
	}
	
	public NgwdObjectDescription getRootClass() {
		// The root's name is lower-cased before the lookup, while buildDictionaries stores names
		// as the catalog gives them.
		return tables.get(rootNode.name.toLowerCase());
	}

	public QueryGraph(String typeName, NgwdTypeCatalog catalog) {
		rootNode = new TableNode(typeName, this);
		this.catalog = catalog;
		buildDictionaries(catalog);
	}

	private void buildDictionaries(NgwdTypeCatalog catalog) {
		for (NgwdObjectDescription o : catalog.getObjects().values()) {
			// A later entry with the same name replaces an earlier one.
			tables.put(o.getName(), o);
		}
		for (NgwdProperty p : catalog.getProperties().values()) {
			links.put(p.getAssocName(), p);
		}
	}

	public int getNextId() {
		// Post-increment: successive calls return 0, 1, 2 and so on.
		return nextId++;
	}

	public int getAssocId(String name){
		NgwdProperty p = links.get(name);
		if (p != null)return p.getAssocId();
		else return -1;
	}
	
	/**
	 * Elements alternate link then table, and the last element is a literal field. Example:
	 * "a:site/a:Station/a:name" is stripped to site, Station, name. The site link to a Station
	 * table is reused or added, and name then yields the returned property node.
	 */
	public PropertyNode addPath(String path) {
		// compute table nodes
		String[] pathElement = path.split("/");
		for (int i = 0; i < pathElement.length; i++) {
			String el = pathElement[i];
			int pos = el.indexOf(':');
			if (pos >= 0) {
				pathElement[i] = el.substring(pos + 1);
			}
		}

		assert pathElement.length % 2 == 1;
		int lastElement = pathElement.length - 1;
		TableNode currentNode = rootNode;

		int i = 0;
		TableNode tn;
		while (true) {

			if ( i == lastElement) tn = null; else tn = new TableNode(pathElement[i+1], this);
			LinkNode ln = new LinkNode(pathElement[i], this, tn);

			if (ln.getIsLiteral()) {
				LinkNode eln = currentNode.FindLinkNode(ln);
				if (eln != null) {
					currentNode.AddLink(ln);
				}
				return new PropertyNode(currentNode, ln, this);
			} else {
				LinkNode eln = currentNode.FindLinkNode(ln, tn);
				if (eln == null) {
					currentNode.AddLink(ln);
					currentNode = ln.getTarget();
				} else {
					currentNode = eln.getTarget();
				}
				i += 2;
			}
		}
	}

	public String getJoinClause() {
		return rootNode.buildJoinClause();
	}

	public NgwdField getLiteralType(TableNode srcNode, LinkNode literalNode){
		NgwdObjectDescription od = tables.get(srcNode.getName().toLowerCase());
		assert(od !=null);
		NgwdField fld = od.getField(literalNode.getName());
		assert(fld !=null);
		return fld;
	}
	
	public StringBuffer getFromClause() {
		StringBuffer sb = new StringBuffer();
		rootNode.getFromClause(sb, true);
		return sb;
	}

}
