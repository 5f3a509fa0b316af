/*
 * Runs pipelines of the webapp through Host, with input written to a temporary file and passed as
 * src, then checks the parsed output. FILTER is a GetFeature whose ogc:And holds a comparison with
 * a global concept literal, a BBOX and a bare PropertyName, so one input shows which parts a
 * pipeline maps, drops or keeps. catalogQueryServesTheDatabase first loads Host.RESOURCES, so it
 * needs the database as well as Cocoon.
 */
package ca.gartatro.gsc.lcnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Each job's pipeline of webapp/sitemap.xmap, run through Cocoon in-process on input the test makes. */
public class PipelinesTest {
	private static final String OGC = "http://www.opengis.net/ogc";
	private static final String FILTER = "<wfs:GetFeature xmlns:wfs='http://www.opengis.net/wfs' xmlns:ogc='" + OGC
			+ "' xmlns:gml='http://www.opengis.net/gml'><wfs:Query typeName='Borehole'><ogc:Filter><ogc:And>"
			+ "<ogc:PropertyIsEqualTo><ogc:PropertyName>age</ogc:PropertyName><ogc:Literal>urn:cgi:classifier:ICS:StratChart:2008:Ordovician"
			+ "</ogc:Literal></ogc:PropertyIsEqualTo><ogc:BBOX><ogc:PropertyName>geom</ogc:PropertyName><gml:Envelope>"
			+ "<gml:lowerCorner>0 0</gml:lowerCorner><gml:upperCorner>1 1</gml:upperCorner></gml:Envelope></ogc:BBOX>"
			+ "<ogc:PropertyName>kept</ogc:PropertyName></ogc:And></ogc:Filter></wfs:Query></wfs:GetFeature>";

	private static Element run(String pipeline, String input) throws Exception {
		// The temporary file's absolute path is handed to the pipeline as its src parameter.
		return Host.parse(Host.runText(pipeline + "?src=" + Host.file(input))).getDocumentElement();
	}

	private static void assertUnchanged(String pipeline, String input) throws Exception {
		// isEqualNode compares names, attributes and children in depth, so any change the pipeline
		// makes fails the test.
		assertTrue(pipeline, Host.parse(input).getDocumentElement().isEqualNode(run(pipeline, input)));
	}

	@Test
	public void removeDuplicatesReferencesRepeatedFeatures() throws Exception {
		// Feature a appears in the first and third members; the repeat is expected to become a
		// reference.
		Element out = run("remove-duplicates", "<c xmlns:gml='http://www.opengis.net/gml' xmlns:xlink='http://www.w3.org/1999/xlink'>"
				+ "<m><F gml:id='a'><n>1</n></F></m><m><F gml:id='b'/></m><m><F gml:id='a'><n>1</n></F></m>"
				// two features in one member, the first with a text given in several pieces
				+ "<m><F gml:id='c'><n>x &amp; y</n></F><F gml:id='d'/></m></c>");
		NodeList members = out.getElementsByTagName("m");
		assertEquals(4, members.getLength());
		// Four features remain, a, b, c and d, because the repeated a is gone.
		assertEquals(4, out.getElementsByTagName("F").getLength());
		Element third = (Element) members.item(2);
		assertEquals("#a", third.getAttributeNS("http://www.w3.org/1999/xlink", "href"));
		// The member referencing a keeps no child nodes at all, not even whitespace.
		assertEquals(0, third.getChildNodes().getLength());
		assertEquals(2, members.item(3).getChildNodes().getLength());
		// The second n belongs to c; the &amp; splits its text into pieces that must come out
		// joined.
		assertEquals("x & y", out.getElementsByTagName("n").item(1).getTextContent());
	}

	@Test
	public void snoopPassesEverythingAndLogsIt() throws Exception {
		assertUnchanged("snoop", "<a xmlns:x='urn:x'><x:snoopedElement at='1'>text</x:snoopedElement><!--c--></a>");
		String log = new String(Files.readAllBytes(Paths.get("webapp/WEB-INF/logs/cocoon.log")), StandardCharsets.ISO_8859_1);
		// The log line gives the element's namespace URI, local name and qualified name.
		assertTrue(log.contains("start u:urn:x l:snoopedElement r:x:snoopedElement"));
	}

	@Test
	public void vocabMappingTakesOutOperators() throws Exception {
		Element and = (Element) run("vocab-mapping", FILTER).getElementsByTagNameNS(OGC, "And").item(0);
		// Both the comparison and the BBOX are taken out, while the bare PropertyName is left.
		assertEquals(0, and.getElementsByTagNameNS(OGC, "PropertyIsEqualTo").getLength());
		assertEquals(0, and.getElementsByTagNameNS(OGC, "BBOX").getLength());
		assertEquals("kept", and.getElementsByTagNameNS(OGC, "PropertyName").item(0).getTextContent());
	}

	@Test
	public void styleProcessorAndRewriterLeaveTheDocument() throws Exception {
		assertUnchanged("style", FILTER);
		assertUnchanged("rewriter", FILTER);
	}

	@Test
	public void filterMappingMapsGetFeatureAndSld() throws Exception {
		Element out = Host.parse(Host.runText("filter-mapping?src=" + Host.file(FILTER) + "&mapping=config/mapping.xml")).getDocumentElement();
		// With the sample mapping the age literal gives three combinations, so the And is copied
		// three times under one Or.
		assertEquals(3, ((Element) out.getElementsByTagNameNS(OGC, "Or").item(0)).getElementsByTagNameNS(OGC, "And").getLength());
		out = Host.parse(Host.runText("filter-mapping?src=samples/sld.xml&mapping=config/mapping.xml")).getDocumentElement();
		// In SLD the enclosing rule is copied instead, once per combination.
		assertEquals(3, out.getElementsByTagNameNS("http://www.opengis.net/sld", "Rule").getLength());
		// a mapping that can't be read leaves the request
		out = Host.parse(Host.runText("filter-mapping?src=samples/sld.xml&mapping=config/none.xml")).getDocumentElement();
		assertEquals(1, out.getElementsByTagNameNS("http://www.opengis.net/sld", "Rule").getLength());
	}

	@Test
	public void catalogQueryServesTheDatabase() throws Exception {
		try (Connection conn = Host.connect()) {
			// Loaded on its own connection, closed before the pipelines read the database.
			Host.load(conn, Host.RESOURCES);
		}
		String request = "<cat:Request xmlns:cat='urn:x-ngwd:cat' xmlns:ogc='" + OGC
				+ "' traverseXlinkDepth='2' includeOuterRef='true'><cat:Query typeName='Borehole'><ogc:Filter>"
				+ "<ogc:PropertyIsLike wildCard='*' singleChar='.' escapeChar='!'><ogc:PropertyName>guid</ogc:PropertyName>"
				+ "<ogc:Literal>test:*</ogc:Literal></ogc:PropertyIsLike></ogc:Filter></cat:Query>";
		// f2, the outer reference, has no French name; the request without a language is in English
		String fr = Host.runText("catalog?src=" + Host.file(request.replace(" traverseXlinkDepth", " language='fr' traverseXlinkDepth")
				+ "</cat:Request>"));
		// Only the shape of the French output is checked: references present and a complete
		// catalog.
		assertTrue(fr, fr.contains("<cat:Ref id=\"cat.") && fr.endsWith("</cat:Catalog>"));
		String out = Host.runText("catalog?src=" + Host.file(request
				// an unknown type, with or without a filter, is skipped
				+ "<cat:Query typeName='nosuch'><ogc:Filter><ogc:PropertyIsNull><ogc:PropertyName>depth</ogc:PropertyName>"
				+ "</ogc:PropertyIsNull></ogc:Filter></cat:Query><cat:Query typeName='nosuch'/>"
				+ "<cat:Query typeName='sqlcollection'/></cat:Request>"));
		Element catalog = Host.parse(out).getDocumentElement();
		assertEquals("Catalog", catalog.getLocalName());
		assertTrue(out, out.contains("<cat:driller>Acme Drilling Ltd.</cat:driller>"));
		// POINT(10 10) from the loaded borehole comes back as a two-dimensional gml:pos.
		assertTrue(out, out.contains("<gml:pos srsDimension=\"2\">10.0 10.0</gml:pos>"));
		// The borehole's partOf target f1 is written inline, and f1's relatedTo target f2 as an
		// outer reference carrying its guid and name.
		assertTrue(out, out.contains("<cat:partOf><cat:Feature"));
		assertTrue(out, out.contains("outer_ref=\"test:f2\""));
		assertTrue(out, out.contains("guid=\"test:f2\" name=\"Test_feature two\""));
		// the collection is refreshed: its members are the test features deeper than 40
		assertTrue(out, out.matches(".*<cat:Sqlcollection id=\"cat.\\d+\"><cat:name>Test collection</cat:name>.*(<cat:member inner_ref=\"#cat.\\d+\"/>){2}</cat:Sqlcollection>.*"));
	}
}
