/*
 * Checks the GML elements that GMLSerializer.serialize writes for WKT input into a DomContext with
 * no connection, and the Envelope it returns. gml keeps that envelope in a field, so assertions
 * after a call read the extent of the last geometry. Points use pos, lines and rings use posList,
 * polygons use exterior and interior rings, multipolygons use polygonMember with numbered ids, and
 * other input gives a Null element.
 */
package ca.gartatro.gsc.lcnp.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.deegree.model.spatialschema.Envelope;
import org.junit.Test;
import org.w3c.dom.Element;

/** The GML that GMLSerializer writes for each kind of WKT, through the deegree stand-in. */
public class GMLSerializerTest {
	private static final String GML = GMLSerializer.GML_NS;
	private Envelope envelope;

	/**
	 * Each call replaces envelope. The geometry is the first child of the DomContext root.
	 */
	private Element gml(String wkt) throws Exception {
		DomContext ctx = new DomContext(null);
		envelope = GMLSerializer.serialize(wkt, "g1", ctx);
		return (Element) ctx.end().getFirstChild();
	}

	private static String text(Element e, String name, int n) {
		return e.getElementsByTagNameNS(GML, name).item(n).getTextContent();
	}

	@Test
	public void pointAndLine() throws Exception {
		Element point = gml("POINT(-75.7 45.4)");
		assertEquals("Point", point.getLocalName());
		assertEquals("g1", point.getAttributeNS(GML, "id"));
		assertEquals("EPSG:4326", point.getAttribute("srsName"));
		// Point coordinates come out as written, "-75.7 45.4", while posList prints doubles, such
		// as "1.0 2.0" for the line.
		assertEquals("-75.7 45.4", text(point, "pos", 0));
		// A point's envelope collapses onto it, so max x is -75.7.
		assertEquals(-75.7, envelope.getMax().getX(), 0);

		Element line = gml("LINESTRING(1 2,3 4)");
		assertEquals("LineString", line.getLocalName());
		assertEquals("1.0 2.0 3.0 4.0", text(line, "posList", 0));
		assertEquals(4.0, envelope.getMax().getY(), 0);
	}

	@Test
	public void polygonWithHole() throws Exception {
		Element polygon = gml("POLYGON((0 0,10 0,10 10,0 0),(1 1,2 1,2 2,1 1))");
		assertEquals("Polygon", polygon.getLocalName());
		Element exterior = (Element) polygon.getFirstChild();
		assertEquals("exterior", exterior.getLocalName());
		assertEquals("LinearRing", exterior.getFirstChild().getLocalName());
		assertEquals(2, polygon.getElementsByTagNameNS(GML, "LinearRing").getLength());
		assertEquals("0.0 0.0 10.0 0.0 10.0 10.0 0.0 0.0", text(exterior, "posList", 0));
		assertEquals(1, polygon.getElementsByTagNameNS(GML, "interior").getLength());
		assertEquals("1.0 1.0 2.0 1.0 2.0 2.0 1.0 1.0", text(polygon, "posList", 1));
	}

	@Test
	public void multiPolygon() throws Exception {
		Element multi = gml("MULTIPOLYGON(((0 0,1 0,1 1,0 0)),((5 5,6 5,6 6,5 5)))");
		assertEquals("MultiPolygon", multi.getLocalName());
		assertEquals(2, multi.getElementsByTagNameNS(GML, "Polygon").getLength());
		Element second = (Element) multi.getChildNodes().item(1);
		assertEquals("polygonMember", second.getLocalName());
		// Member ids suffix the geometry id with a 1-based index, so the second member is g1.2.
		assertEquals("g1.2", ((Element) second.getFirstChild()).getAttributeNS(GML, "id"));
		assertEquals(0.0, envelope.getMin().getX(), 0);
		// The envelope spans every member: min x 0 comes from the first polygon and max x 6 from
		// the second.
		assertEquals(6.0, envelope.getMax().getX(), 0);
		// a single member is written as a bare Polygon
		assertEquals("Polygon", gml("MULTIPOLYGON(((0 0,1 0,1 1,0 0)))").getLocalName());
	}

	@Test
	public void otherGeometriesGiveNull() throws Exception {
		assertEquals("Null", gml("not wkt").getLocalName());
		// Unparseable text gives a Null element and no envelope.
		assertNull(envelope);
		// parsed but not written: the envelope still comes back
		assertEquals("Null", gml("MULTIPOINT((1 2),(3 4))").getLocalName());
		// Max x 3 comes from the point (3 4).
		assertEquals(3.0, envelope.getMax().getX(), 0);
	}
}
