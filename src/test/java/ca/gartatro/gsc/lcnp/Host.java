/*
 * Helpers the tests share: one lazily started Cocoon instance that runs pipelines by URI,
 * temporary files for pipeline input, a namespace-aware parser and a database connection. load
 * clears earlier test data and runs ResourceProcessor on a document, returning a Sink that records
 * its errors and reports for the test to check.
 */
package ca.gartatro.gsc.lcnp;

import ca.gartatro.gsc.lcnp.loader.ILogEventSink;
import ca.gartatro.gsc.lcnp.loader.ResourceProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cocoon.bean.CocoonWrapper;
import org.w3c.dom.Document;

/**
 * What the tests share: Cocoon run in-process on webapp/, files the tests write, the ngwd database
 * and the test resources loaded into it (guids starting with "test:").
 */
public class Host {
	/**
	 * The borehole has names in two languages, repeated keywords for an array column, and a partOf
	 * ref to a feature that comes later in the document; f1 links to f2 by relatedTo, and the
	 * collection's query picks test objects deeper than 40, which are bh1 at 50 and f1 at 500.
	 */
	public static final String RESOURCES = "<resources>"
			+ "<borehole guid='test:bh1'><name lang='en'>Test borehole one</name><name lang='fr'>Forage test un</name>"
			+ "<geom>POINT(10 10)</geom><depth>50</depth><observed>2008-06-01 10:00:00</observed><keywords>granite</keywords>"
			+ "<keywords>ordovician</keywords><driller>Acme</driller><partOf ref='test:f1'/></borehole>"
			+ "<feature guid='test:f1'><name lang='en'>Test feature one</name><geom>POLYGON((0 0,20 0,20 20,0 20,0 0))</geom>"
			+ "<depth>500</depth><observed>2001-01-01 00:00:00</observed><keywords>basin</keywords><relatedTo ref='test:f2'/></feature>"
			+ "<feature guid='test:f2'><name lang='en'>Test_feature two</name><geom>LINESTRING(30 30,40 40)</geom>"
			+ "<depth>5</depth><keywords>river</keywords></feature>"
			+ "<sqlcollection guid='test:c1'><name lang='en'>Test collection</name>"
			+ "<member_query>SELECT id FROM feature_en WHERE guid LIKE 'test:%' AND depth &gt; 40</member_query></sqlcollection>"
			+ "</resources>";

	private static CocoonWrapper cocoon;

	/**
	 * Synchronized, so the single wrapper is created once and pipelines run one at a time; the
	 * context, work and logging paths are relative to the working directory.
	 */
	public static synchronized byte[] run(String uri) throws Exception {
		if (cocoon == null) {
			cocoon = new CocoonWrapper();
			cocoon.setContextDir("webapp");
			cocoon.setWorkDir("target/cocoon-work");
			cocoon.setLogKit("webapp/WEB-INF/logkit.xconf");
			cocoon.initialize();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cocoon.processURI(uri, out);
		return out.toByteArray();
	}

	public static String runText(String uri) throws Exception {
		// ISO-8859-1 maps each byte to one character, so any output decodes.
		return new String(run(uri), StandardCharsets.ISO_8859_1);
	}

	/** Writes the text to a new temporary file and returns its path. */
	public static String file(String text) throws Exception {
		File f = File.createTempFile("lcnp", ".xml");
		// The file is removed only when the JVM exits, so it outlives the pipeline run that reads
		// it.
		f.deleteOnExit();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getAbsolutePath();
	}

	public static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace awareness is what makes getElementsByTagNameNS and getLocalName work on the
		// result.
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	public static Connection connect() throws SQLException {
		// The ngwd.url system property overrides the local default.
		return DriverManager.getConnection(System.getProperty("ngwd.url", "jdbc:postgresql://localhost/ngwd?user=ngwd&password=ngwd"));
	}

	/** Removes the test resources and the buffered queries, then loads the document. */
	public static Sink load(Connection conn, String xml) throws Exception {
		// Both deletes run in one execute call; only objects with test: guids go, but every
		// buffered catalog query is removed.
		conn.createStatement().execute("DELETE FROM t_object WHERE guid LIKE 'test:%'; DELETE FROM q_catalog_query");
		Sink sink = new Sink();
		new ResourceProcessor(conn, sink).process(parse(xml).getDocumentElement());
		return sink;
	}

	public static class Sink implements ILogEventSink {
		public List<String> errors = new ArrayList<String>();
		public List<String> reports = new ArrayList<String>();

		public void logError(Class origin, Exception ex) {
			errors.add(ex.getMessage());
		}

		public void logError(Class origin, String message) {
			errors.add(message);
		}

		/**
		 * Notices are dropped; the tests check only errors and reports.
		 */
		public void notify(Class origin, String message) {
		}

		public void report(String message, String reportCode, String etype, String name) {
			// Kept as type/guid, the form the tests compare against.
			reports.add(etype + "/" + name);
		}
	}
}
