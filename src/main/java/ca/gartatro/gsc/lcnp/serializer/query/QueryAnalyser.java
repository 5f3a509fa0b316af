package ca.gartatro.gsc.lcnp.serializer.query;

import ca.gartatro.gsc.lcnp.serializer.NgwdField;
import ca.gartatro.gsc.lcnp.serializer.NgwdObjectDescription;
import ca.gartatro.gsc.lcnp.serializer.NgwdTypeCatalog;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns the ogc:Filter of a cat:Query into the SELECT that FeatureBuffer wraps: the query id, then
 * the id and obj_type of each root object that matches. Each ogc:PropertyName path becomes a node
 * of a QueryGraph, which gives the FROM list and the join conditions. Values are left as ? and kept
 * in order, each with its JDBC type, in getValues.
 */
public class QueryAnalyser {
	private static Hashtable<String, String> comparisons = new Hashtable<String, String>();
	static {
		comparisons.put("PropertyIsEqualTo", "=");
		comparisons.put("PropertyIsNotEqualTo", "<>");
		comparisons.put("PropertyIsLessThan", "<");
		comparisons.put("PropertyIsGreaterThan", ">");
		comparisons.put("PropertyIsLessThanOrEqualTo", "<=");
		comparisons.put("PropertyIsGreaterThanOrEqualTo", ">=");
	}

	private NgwdTypeCatalog catalog;
	private String typeName;
	private Element filter;
	private boolean strict = false;
	private QueryGraph graph;
	private ArrayList<Object[]> values = new ArrayList<Object[]>();

	public QueryAnalyser(NgwdTypeCatalog catalog, String typeName, Element filter) {
		this.catalog = catalog;
		this.typeName = typeName;
		this.filter = filter;
	}

	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	/**
	 * The values of the last statement, in the order of its ? after the first: each a value and
	 * its java.sql.Types code.
	 */
	public List<Object[]> getValues() {
		return values;
	}

	/**
	 * A queryId of -1 leaves the first column as ? for the caller to bind. An unknown type, an
	 * unknown property or an unsupported operator throws, naming it.
	 */
	public String getSQLStatement(int queryId) throws SQLException {
		NgwdObjectDescription root = catalog.getObjectDescription(typeName.toLowerCase());
		if (root == null)
			throw new SQLException("Unknown type: " + typeName);
		values.clear();
		graph = new QueryGraph(typeName, catalog);
		Element operator = firstChild(filter, null);
		if (operator == null)
			throw new SQLException("Empty filter");
		String condition = translate(operator);
		// The graph's root table is the first node it numbers, so its alias is t0.
		StringBuffer sql = new StringBuffer("SELECT " + (queryId < 0 ? "?" : String.valueOf(queryId)) + " as q,r.id,r.obj_type FROM "
				+ root.getName() + " r," + graph.getFromClause() + " WHERE r.id = t0.id");
		String joins = graph.getJoinClause();
		if (joins.length() > 0)
			sql.append(" AND " + joins);
		sql.append(" AND " + condition);
		if (strict) {
			sql.append(" AND r.obj_type = ?");
			values.add(new Object[] { root.getId(), Types.INTEGER });
		}
		return sql.toString();
	}

	protected String translate(Element e) throws SQLException {
		String op = e.getLocalName();
		if (op.equals("And") || op.equals("Or")) {
			StringBuffer sb = new StringBuffer();
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					if (sb.length() > 0)
						sb.append(" " + op.toUpperCase() + " ");
					sb.append(translate((Element) n));
				}
			}
			return "(" + sb + ")";
		}
		if (op.equals("Not"))
			return "NOT " + translate(firstChild(e, null));
		if (!comparisons.containsKey(op) && !op.equals("PropertyIsBetween") && !op.equals("PropertyIsNull")
				&& !op.equals("PropertyIsLike") && !op.equals("BBOX"))
			throw new SQLException("Unsupported filter operator: " + op);

		PropertyNode p = property(e);
		String column = p.getPropertyName();
		if (op.equals("PropertyIsNull"))
			return column + " IS NULL";
		if (op.equals("PropertyIsBetween"))
			return column + " BETWEEN " + value(p, firstChild(e, "LowerBoundary")) + " AND "
					+ value(p, firstChild(e, "UpperBoundary"));
		if (op.equals("PropertyIsLike"))
			return like(e, column);
		if (op.equals("BBOX"))
			return bbox(e, column);
		return column + " " + comparisons.get(op) + " " + value(p, firstChild(e, "Literal"));
	}

	protected PropertyNode property(Element e) throws SQLException {
		String path = text(firstChild(e, "PropertyName"));
		try {
			PropertyNode p = graph.addPath(path);
			if (p.fldType != null)
				return p;
		} catch (RuntimeException | AssertionError ex) {
			// QueryGraph asserts that the table and the column exist
		}
		throw new SQLException("Unknown property: " + path);
	}

	/** Adds the element's text as a value of the property's kind and returns its placeholder. */
	protected String value(PropertyNode p, Element literal) throws SQLException {
		int type = Types.VARCHAR;
		if (p.fldType.getConvType() == NgwdField.TagConvType.AS_INT)
			type = Types.INTEGER;
		else if (p.fldType.getConvType() == NgwdField.TagConvType.AS_DATE)
			type = Types.TIMESTAMP;
		values.add(new Object[] { text(literal), type });
		return "?";
	}

	/**
	 * The pattern is split into plain text, wildcards and single characters; the parts' own
	 * escaping is meant for an SQL literal, so the rendered pattern is written as one.
	 */
	protected String like(Element e, String column) throws SQLException {
		String pattern = text(firstChild(e, "Literal"));
		String wildCard = e.getAttribute("wildCard");
		String singleChar = e.getAttribute("singleChar");
		String escapeChar = e.getAttribute("escapeChar");
		boolean lowerCase = "false".equalsIgnoreCase(e.getAttribute("matchCase"));

		ArrayList<SpecialCharStringPart> parts = new ArrayList<SpecialCharStringPart>();
		StringBuffer plain = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			SpecialCharStringPart special = null;
			if (escapeChar.length() > 0 && pattern.startsWith(escapeChar, i) && i + escapeChar.length() < pattern.length()) {
				i += escapeChar.length();
			} else if (wildCard.length() > 0 && pattern.startsWith(wildCard, i)) {
				special = new WildCard();
				i += wildCard.length() - 1;
			} else if (singleChar.length() > 0 && pattern.startsWith(singleChar, i)) {
				special = new SingleChar();
				i += singleChar.length() - 1;
			}
			if (special == null) {
				plain.append(pattern.charAt(i));
				continue;
			}
			if (plain.length() > 0)
				parts.add(new PlainText(plain.toString()));
			plain.setLength(0);
			parts.add(special);
		}
		if (plain.length() > 0)
			parts.add(new PlainText(plain.toString()));

		StringBuffer sql = new StringBuffer();
		for (SpecialCharStringPart part : parts)
			sql.append(part.toSQLStyle(lowerCase));
		return (lowerCase ? "lower(" + column + ")" : column) + " LIKE '" + sql + "'";
	}

	/** A gml:Envelope's lowerCorner and upperCorner, in EPSG:4326. */
	protected String bbox(Element e, String column) throws SQLException {
		Element envelope = firstChild(e, "Envelope");
		String[] lower = text(firstChild(envelope, "lowerCorner")).split("\\s+");
		String[] upper = text(firstChild(envelope, "upperCorner")).split("\\s+");
		for (String c : new String[] { lower[0], lower[1], upper[0], upper[1] })
			values.add(new Object[] { c, Types.DOUBLE });
		return "ST_Intersects(" + column + ",ST_MakeEnvelope(?,?,?,?,4326))";
	}

	/** The first child element with that local name, or the first child element for null. */
	protected static Element firstChild(Element parent, String localName) throws SQLException {
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
					return (Element) n;
		if (localName == null)
			return null;
		throw new SQLException("Missing " + localName);
	}

	private static String text(Element e) {
		return e.getTextContent().trim();
	}
}
