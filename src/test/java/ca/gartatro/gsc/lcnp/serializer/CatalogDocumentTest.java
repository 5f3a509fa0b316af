/*
 * Tests NgwdCatalogDocument and related serializer classes against the test database that
 * Host.load fills. write builds a DomContext, writes one level-0 property, then calls
 * serializeOuterRef and ends the DOM; the tests read back elements in the cat namespace. The depth
 * limit, the set of ids already written and the set of root ids decide whether a referenced object
 * is nested, written as an inner_ref "#cat.<id>", or written as an outer_ref with a Ref entry.
 * Other tests cover NgwdField null conversion, NgwdSerializer.processQuery and the regex
 * substitutions Configuration applies to literals.
 */
package ca.gartatro.gsc.lcnp.serializer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ca.gartatro.gsc.lcnp.Host;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/** NgwdCatalogDocument's choice between expanding, inner_ref and outer_ref, and the substitutions. */
public class CatalogDocumentTest {
	private static final String CAT = NgwdCatalogDocument.CAT_NS;
	private static Connection conn;
	/**
	 * Database ids of test:bh1, test:f1 and test:f2, found by guid because ids are assigned at
	 * load time. A guid that is absent leaves its id at 0.
	 */
	private static int bh1, f1, f2;

	@BeforeClass
	public static void load() throws Exception {
		conn = Host.connect();
		Host.load(conn, Host.RESOURCES);
		ResultSet rs = conn.createStatement().executeQuery("SELECT guid, id FROM t_object WHERE guid LIKE 'test:%'");
		while (rs.next()) {
			if (rs.getString(1).equals("test:bh1"))
				bh1 = rs.getInt(2);
			if (rs.getString(1).equals("test:f1"))
				f1 = rs.getInt(2);
			if (rs.getString(1).equals("test:f2"))
				f2 = rs.getInt(2);
		}
	}

	@AfterClass
	public static void close() throws Exception {
		conn.close();
	}

	/** Writes one property of level 0 with these roots and used ids, at most maxLevel deep. */
	private static Element write(int target, int type, int maxLevel, HashSet<Integer> used, HashSet<Integer> roots) throws Exception {
		DomContext ctx = new DomContext(conn);
		NgwdCatalogDocument doc = new NgwdCatalogDocument(new NgwdTypeCatalog(ctx, "en"), ctx, used, roots);
		doc.maxLevel = maxLevel;
		// serializeOuterRef follows serializeProperty, so the Ref elements for references written
		// by the property come after it.
		doc.serializeProperty("member", target, type, 0);
		doc.serializeOuterRef();
		return ctx.end();
	}

	private static Element property(Element root, String name, int n) {
		return (Element) root.getElementsByTagNameNS(CAT, name).item(n);
	}

	@Test
	public void expandsToTheDepthLimitThenWritesOuterRefs() throws Exception {
		// With maxLevel 2, bh1 is expanded and its partOf f1 is nested with id "cat.<f1>". f1's
		// relatedTo f2 lies past the limit, so it becomes an outer_ref, and a Ref carrying guid,
		// name and obj_type is written for it.
		Element out = write(bh1, 3, 2, null, new HashSet<Integer>());
		Element feature = (Element) property(out, "partOf", 0).getFirstChild();
		assertEquals("Feature", feature.getLocalName());
		assertEquals("cat." + f1, feature.getAttribute("id"));
		assertEquals("test:f2", property(out, "relatedTo", 0).getAttribute("outer_ref"));
		Element ref = property(out, "Ref", 0);
		assertEquals("test:f2", ref.getAttribute("guid"));
		assertEquals("Test_feature two", ref.getAttribute("name"));
		assertEquals("feature", ref.getAttribute("obj_type"));
	}

	@Test
	public void writtenObjectsAndRootItemsBelowTheTopAreInnerRefs() throws Exception {
		HashSet<Integer> used = new HashSet<Integer>();
		// f1 is already in the used set, so bh1's partOf refers to it as "#cat.<f1>" instead of
		// nesting it.
		used.add(f1);
		Element out = write(bh1, 3, 5, used, new HashSet<Integer>());
		assertEquals("#cat." + f1, property(out, "partOf", 0).getAttribute("inner_ref"));

		HashSet<Integer> roots = new HashSet<Integer>();
		roots.add(f1);
		roots.add(f2);
		// With f1 and f2 both as roots, the top-level f1 is still expanded, but f2 below the top
		// becomes an inner_ref, so no Ref is written.
		out = write(f1, 2, 5, null, roots);
		assertEquals("Feature", property(out, "member", 0).getFirstChild().getLocalName());
		assertEquals("#cat." + f2, property(out, "relatedTo", 0).getAttribute("inner_ref"));
		assertEquals(0, out.getElementsByTagNameNS(CAT, "Ref").getLength());
	}

	@Test
	public void anObjectWithoutARowIsClosed() throws Exception {
		DomContext ctx = new DomContext(conn);
		NgwdCatalogDocument doc = new NgwdCatalogDocument(new NgwdTypeCatalog(ctx, "en"), ctx, null, new HashSet<Integer>());
		// Id -1 has no row. The literal written next must end up as the root's last child, which
		// shows that the empty object's element was closed instead of left open around "after".
		doc.serializeProperty("member", -1, 2, 0);
		doc.serializeLiteral("after", "x");
		assertEquals("after", ctx.end().getLastChild().getLocalName());
	}

	@Test
	public void catalogMembersAreExpandedWhateverTheSessionId() throws Exception {
		DomContext ctx = new DomContext(conn);
		QueryJob job = new QueryJob();
		job.typeName = "borehole";
		new NgwdSerializer(ctx, "en").processQuery(new QueryJob[] { job }, 10, 2, 5);
		// The borehole member is expected to be nested as a Borehole element inside catalogMember.
		assertEquals("Borehole", property(ctx.end(), "catalogMember", 0).getFirstChild().getLocalName());
	}

	@Test
	public void integerNullsAndNonTextArrays() throws Exception {
		// A null int4 for column 1 and an int4 array with a null element for column 2, the column
		// indexes given to each NgwdField.
		ResultSet rs = conn.createStatement().executeQuery("SELECT NULL::int4, ARRAY[1,NULL,3]::int4[]");
		rs.next();
		DomContext ctx = new DomContext(conn);
		// SQL NULL must come back as Java null, not as the 0 that ResultSet.getInt gives for NULL.
		assertNull(new NgwdField("depth", "int4", 1, ctx).convertToString(rs)[0]);
		// Array elements are converted one by one, and null elements stay null.
		assertArrayEquals(new String[] { "1", null, "3" }, new NgwdField("counts", "_int4", 2, ctx).convertToString(rs));
	}

	@Test
	public void literalsTakeTheSubstitutions() throws Exception {
		DomContext ctx = new DomContext(conn);
		// Keys are regular expressions, and keys inside a group element apply too. "^Acme$"
		// matches only the whole value, and "$1" brings back the digits captured by "(\d+) m".
		ctx.configuration = new Configuration(Host.parse("<configuration><key name='^Acme$'>Acme Drilling Ltd.</key>"
				+ "<group><key name='(\\d+) m'>$1 metres</key></group></configuration>"), ctx);
		NgwdCatalogDocument doc = new NgwdCatalogDocument(new NgwdTypeCatalog(ctx, "en"), ctx, null, new HashSet<Integer>());
		// "Acme Corp" fails the anchored key and stays as is. In "12 m deep" only the matched part
		// is replaced, giving "12 metres deep".
		doc.serializeLiteral("driller", new String[] { "Acme", "Acme Corp", "12 m deep" });
		doc.serializeLiteral("none", (String) null);
		Element out = ctx.end();
		assertEquals("Acme Drilling Ltd.", property(out, "driller", 0).getTextContent());
		assertEquals("Acme Corp", property(out, "driller", 1).getTextContent());
		assertEquals("12 metres deep", property(out, "driller", 2).getTextContent());
		// A null literal still writes its element, with empty text.
		assertEquals("", property(out, "none", 0).getTextContent());
	}
}
