/*
 * Runs the SQL that QueryAnalyser generates from OGC filter XML against the test database, and
 * compares the set of guids it selects with the "test:" prefix removed. select wraps the operator
 * in an ogc:Filter that declares ogc and gml, then nests getSQLStatement(-1) in a query joined to
 * t_object on id and obj_type. It binds placeholder 1 to 0 and each getValues entry in order from
 * 2. Unsupported operators, unknown property names and unknown types surface as SQLException, with
 * the offending name in the message.
 */
package ca.gartatro.gsc.lcnp.serializer.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.gartatro.gsc.lcnp.Host;
import ca.gartatro.gsc.lcnp.serializer.DomContext;
import ca.gartatro.gsc.lcnp.serializer.NgwdTypeCatalog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** QueryAnalyser's SQL, run against the test resources and checked by the guids it selects. */
public class QueryAnalyserTest {
	private static Connection conn;
	/**
	 * Built once over the loaded connection and shared by every test.
	 */
	private static NgwdTypeCatalog catalog;

	@BeforeClass
	public static void load() throws Exception {
		conn = Host.connect();
		Host.load(conn, Host.RESOURCES);
		catalog = new NgwdTypeCatalog(new DomContext(conn), "en");
	}

	@AfterClass
	public static void close() throws Exception {
		conn.close();
	}

	private static Set<String> select(String type, boolean strict, String operator) throws Exception {
		QueryAnalyser qa = new QueryAnalyser(catalog, type, Host.parse("<ogc:Filter xmlns:ogc='http://www.opengis.net/ogc' "
				+ "xmlns:gml='http://www.opengis.net/gml'>" + operator + "</ogc:Filter>").getDocumentElement());
		qa.setStrict(strict);
		// The outer query keeps only fixture guids, so other rows in t_object cannot change the
		// sets.
		PreparedStatement ps = conn.prepareStatement("SELECT o.guid FROM t_object o, (" + qa.getSQLStatement(-1)
				+ ") s WHERE o.id = s.id AND o.obj_type = s.obj_type AND o.guid LIKE 'test:%'");
		// Placeholder 1 belongs to the generated statement and is bound to 0. The filter's own
		// values start at placeholder 2.
		ps.setInt(1, 0);
		int n = 2;
		for (Object[] v : qa.getValues())
			ps.setObject(n++, v[0], (Integer) v[1]);
		Set<String> guids = new HashSet<String>();
		ResultSet rs = ps.executeQuery();
		while (rs.next())
			guids.add(rs.getString(1).substring(5));
		ps.close();
		return guids;
	}

	private static String cmp(String op, String property, String literal) {
		return "<ogc:PropertyIs" + op + "><ogc:PropertyName>" + property + "</ogc:PropertyName><ogc:Literal>" + literal
				+ "</ogc:Literal></ogc:PropertyIs" + op + ">";
	}

	private static String like(String attributes, String pattern) {
		// The wildcard is *, the single character is . and the escape is !. The attributes
		// argument lets a test add matchCase.
		return "<ogc:PropertyIsLike wildCard='*' singleChar='.' escapeChar='!' " + attributes
				+ "><ogc:PropertyName>name</ogc:PropertyName><ogc:Literal>" + pattern + "</ogc:Literal></ogc:PropertyIsLike>";
	}

	@Test
	public void comparisonsOnIntegerTextAndTimestamp() throws Exception {
		// The results imply depths of 500 for f1, 50 for bh1 and 5 for f2. For example, NotEqualTo
		// 500 gives bh1 and f2, and LessThan 50 gives only f2.
		assertEquals(Set.of("f1"), select("feature", false, cmp("EqualTo", "depth", "500")));
		assertEquals(Set.of("bh1", "f2"), select("feature", false, cmp("NotEqualTo", "depth", "500")));
		assertEquals(Set.of("bh1", "f1"), select("feature", false, cmp("GreaterThanOrEqualTo", "depth", "50")));
		assertEquals(Set.of("f2"), select("feature", false, cmp("LessThan", "depth", "50")));
		assertEquals(Set.of("f1"), select("feature", false, cmp("EqualTo", "name", "Test feature one")));
		// The literal is compared as a timestamp. f2 is in neither set, which fits its null
		// observed value.
		assertEquals(Set.of("f1"), select("feature", false, cmp("LessThanOrEqualTo", "observed", "2005-01-01 00:00:00")));
		assertEquals(Set.of("bh1"), select("feature", false, cmp("GreaterThan", "observed", "2005-01-01 00:00:00")));
	}

	@Test
	public void betweenAndNull() throws Exception {
		// Between includes its bounds: f1's 500 on the upper bound is selected, and f2's 5 falls
		// below 40.
		assertEquals(Set.of("bh1", "f1"), select("feature", false, "<ogc:PropertyIsBetween><ogc:PropertyName>depth</ogc:PropertyName>"
				+ "<ogc:LowerBoundary><ogc:Literal>40</ogc:Literal></ogc:LowerBoundary>"
				+ "<ogc:UpperBoundary><ogc:Literal>500</ogc:Literal></ogc:UpperBoundary></ogc:PropertyIsBetween>"));
		assertEquals(Set.of("f2"), select("feature", false,
				"<ogc:PropertyIsNull><ogc:PropertyName>observed</ogc:PropertyName></ogc:PropertyIsNull>"));
	}

	@Test
	public void likePatterns() throws Exception {
		assertEquals(Set.of("bh1", "f1"), select("feature", false, like("", "Test*one")));
		// Matching is case-sensitive by default, and matchCase='false' turns that off.
		assertEquals(Set.of(), select("feature", false, like("", "test*ONE")));
		assertEquals(Set.of("bh1", "f1"), select("feature", false, like("matchCase='false'", "test*ONE")));
		// "." stands for exactly one character, matching both the space in "Test feature one" and
		// the underscore in "Test_feature two".
		assertEquals(Set.of("f1", "f2"), select("feature", false, like("", "Test.feature*")));
		// "!_" is an escaped underscore that matches only a literal one, so f1, with a space
		// there, is excluded.
		assertEquals(Set.of("f2"), select("feature", false, like("", "Test!_*")));
		// % is not a declared wildcard, so it can only match a literal percent sign, and no
		// fixture name has one.
		assertEquals(Set.of(), select("feature", false, like("", "Test 100%")));
	}

	@Test
	public void bbox() throws Exception {
		// The box from (5 5) to (15 15) selects bh1 and f1 but not f2.
		assertEquals(Set.of("bh1", "f1"), select("feature", false, "<ogc:BBOX><ogc:PropertyName>geom</ogc:PropertyName><gml:Envelope>"
				+ "<gml:lowerCorner>5 5</gml:lowerCorner><gml:upperCorner>15 15</gml:upperCorner></gml:Envelope></ogc:BBOX>"));
	}

	@Test
	public void andOrNot() throws Exception {
		// depth > 10 keeps bh1 (50) and f1 (500). The negated *borehole* match then removes bh1,
		// leaving f1.
		assertEquals(Set.of("f1"), select("feature", false, "<ogc:And>" + cmp("GreaterThan", "depth", "10")
				+ "<ogc:Not>" + like("", "*borehole*") + "</ogc:Not></ogc:And>"));
		assertEquals(Set.of("bh1", "f2"), select("feature", false,
				"<ogc:Or>" + cmp("EqualTo", "depth", "5") + cmp("EqualTo", "depth", "50") + "</ogc:Or>"));
	}

	@Test
	public void pathsThroughAssociations() throws Exception {
		// A path names an association, the target element, then a property. f1's relatedTo reaches
		// f2, whose depth is 5. The test expects prefixes such as x: to be ignored and * to match
		// any association.
		assertEquals(Set.of("f1"), select("feature", false, cmp("EqualTo", "relatedTo/Feature/depth", "5")));
		assertEquals(Set.of("bh1"), select("borehole", false, cmp("EqualTo", "x:partOf/x:Feature/x:name", "Test feature one")));
		assertEquals(Set.of("f1"), select("resource", false, cmp("EqualTo", "*/Feature/name", "Test_feature two")));
		// one link name to two tables gives two joins
		assertEquals(Set.of("f1"), select("feature", false, "<ogc:And>" + cmp("EqualTo", "relatedTo/Feature/depth", "5")
				+ cmp("EqualTo", "relatedTo/Resource/name", "Test_feature two") + "</ogc:And>"));
	}

	@Test
	public void strictKeepsOnlyTheType() throws Exception {
		// Without strict, the feature query also returns bh1. Strict keeps only rows whose own
		// type is feature.
		assertEquals(Set.of("bh1", "f1", "f2"), select("feature", false, cmp("GreaterThan", "depth", "0")));
		assertEquals(Set.of("f1", "f2"), select("feature", true, cmp("GreaterThan", "depth", "0")));
	}

	@Test
	public void unsupportedOperatorsAndUnknownNamesFail() throws Exception {
		// Each case gives the type name, the filter and the text the exception message must
		// contain.
		String[][] cases = { { "feature", "<ogc:Intersects/>", "Intersects" },
				{ "feature", cmp("EqualTo", "colour", "red"), "colour" },
				{ "nosuchtype", cmp("EqualTo", "depth", "1"), "nosuchtype" } };
		for (String[] c : cases) {
			try {
				select(c[0], false, c[1]);
				// fail runs only when select did not throw. Its AssertionError is not an
				// SQLException, so the catch does not swallow it.
				fail(c[2]);
			} catch (SQLException ex) {
				assertTrue(ex.getMessage(), ex.getMessage().contains(c[2]));
			}
		}
	}
}
