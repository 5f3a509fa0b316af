/*
 * Loads documents through Host.load against the ngwd database, then checks both what the sink
 * received and the rows that the database views return. Each test opens its own connection and
 * closes it afterwards.
 */
package ca.gartatro.gsc.lcnp.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.gartatro.gsc.lcnp.Host;
import ca.gartatro.gsc.lcnp.serializer.TestLib;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResourceProcessorTest {
	private Connection conn;

	@Before
	public void connect() throws Exception {
		conn = Host.connect();
	}

	@After
	public void close() throws Exception {
		conn.close();
	}

	/**
	 * Joins each row's columns with |, so a whole row compares as one string.
	 */
	private List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		ResultSet rs = conn.createStatement().executeQuery(sql);
		while (rs.next()) {
			StringBuilder row = new StringBuilder(rs.getString(1));
			for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
				row.append("|" + rs.getString(i));
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	public void loadsResourcesAsTheCatalogReadsThem() throws Exception {
		Host.Sink sink = Host.load(conn, Host.RESOURCES);
		// One report per resource, in document order, since every association resolves.
		assertEquals(Arrays.asList(), sink.errors);
		assertEquals(Arrays.asList("borehole/test:bh1", "feature/test:f1", "feature/test:f2", "sqlcollection/test:c1"), sink.reports);
		// The French view gives the fr name, the geometry back as WKT and both keywords as one
		// array.
		assertEquals(Arrays.asList("test:bh1|Forage test un|POINT(10 10)|50|2008-06-01 10:00:00|{granite,ordovician}|Acme"),
				rows("SELECT guid, name, astext(geom), depth, observed, keywords, driller FROM borehole_fr WHERE guid LIKE 'test:%'"));
		// The borehole also appears in feature_en, beside the two features.
		assertEquals(Arrays.asList("test:bh1|Test borehole one", "test:f1|Test feature one", "test:f2|Test_feature two"),
				rows("SELECT guid, name FROM feature_en WHERE guid LIKE 'test:%' ORDER BY guid"));
		assertEquals(Arrays.asList("test:bh1|partOf|test:f1", "test:f1|relatedTo|test:f2"),
				rows("SELECT s.guid, assoc_name, d.guid FROM vw_assoc_link l, t_object s, t_object d"
						+ " WHERE s.id = l.s_id AND d.id = l.d_id AND s.guid LIKE 'test:%' ORDER BY 1"));
	}

	@Test
	public void skipsResourcesThatCantBeLoaded() throws Exception {
		Host.Sink sink = Host.load(conn, "<resources><nosuchtype guid='test:x1'/>"
				+ "<feature guid='test:x2'><colour>red</colour></feature>"
				+ "<feature guid='test:x3'><partOf ref='test:nothing'/></feature>"
				+ "<feature guid='test:x4'><depth>deep</depth></feature>"
				+ "<feature guid='test:x5'><depth>1</depth><partOf ref='test:x2'/></feature>"
				+ "<feature guid='test:x6'><depth>2</depth></feature></resources>");
		// Five errors: unknown type on x1, unknown column on x2, a ref to nothing on x3, a depth
		// the database can't cast on x4, and on x5 an association to x2, which was in the document
		// but never loaded.
		assertEquals(5, sink.errors.size());
		assertTrue(sink.errors.toString(), sink.errors.get(0).contains("unknown type"));
		assertTrue(sink.errors.toString(), sink.errors.get(1).contains("unknown column colour"));
		assertTrue(sink.errors.toString(), sink.errors.get(2).contains("test:nothing names no resource"));
		assertTrue(sink.errors.toString(), sink.errors.get(4).contains("test:x2 names no resource"));
		// x5 is written but not reported because its association failed, leaving x6 as the only
		// report.
		assertEquals(Arrays.asList("feature/test:x6"), sink.reports);
		assertEquals(Arrays.asList("test:x5", "test:x6"), rows("SELECT guid FROM feature_en WHERE guid LIKE 'test:%' ORDER BY guid"));
	}

	@Test
	public void testLibLoadsADocument() throws Exception {
		// Loading an empty document only clears earlier test data.
		Host.load(conn, "<resources/>");
		TestLib.main(new String[] { Host.file("<resources><borehole guid='test:lib'><driller>Acme</driller></borehole></resources>"),
				System.getProperty("ngwd.url", "jdbc:postgresql://localhost/ngwd?user=ngwd&password=ngwd") });
		assertEquals(Arrays.asList("test:lib|Acme"), rows("SELECT guid, driller FROM borehole_en WHERE guid LIKE 'test:%'"));
	}
}
