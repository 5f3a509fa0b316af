/*
 * Tests WmsMediator. One part sends GetMap through the Cocoon host with Host.run, and through
 * TestMediation, to a WMS server on port 8765 started before the class. The other part calls
 * rewriteQuery and cleanUrl directly on mediators built from inline wm:wms-mapping documents. It
 * checks how the parameter actions replace, remove and add-if-absent, and the pass-through flag,
 * shape the forwarded URL, and that getLayerConfiguration finds layer names containing quote
 * characters.
 */
package ca.gartatro.gsc.lcnp.wmsmediation;

import static org.junit.Assert.assertEquals;

import ca.gartatro.gsc.lcnp.Host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.BindException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class WmsMediatorTest {
	/**
	 * Namespace declaration spliced into each inline wm element.
	 */
	private static final String WM = " xmlns:wm='urn:x-lcnp:wms-mapping'";

	/** The sample mediation document's targets: the WMS stand-in on port 8765, unless one runs there. */
	@BeforeClass
	public static void startStandIn() throws Exception {
		try {
			wms.WmsStandIn.start(8765, Arrays.asList("GW_AQUIFERS"));
		} catch (BindException ex) {
		}
	}

	@Test
	public void getMapThroughCocoon() throws Exception {
		// The decoded image must have the requested WIDTH and HEIGHT, 321 × 123.
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(Host.run("wms?REQUEST=GetMap&LAYERS=aquifers&STYLES="
				+ "&FORMAT=image/png&SRS=EPSG:4326&BBOX=-123.6,49.2,-123.1,49.6&WIDTH=321&HEIGHT=123")));
		assertEquals(321, img.getWidth());
		assertEquals(123, img.getHeight());
		// An unknown layer and an unknown request both give an empty body instead of an exception.
		assertEquals(0, Host.run("wms?REQUEST=GetMap&LAYERS=nolayer&FORMAT=image/png").length);
		assertEquals(0, Host.run("wms?REQUEST=Nothing").length);
	}

	@Test
	public void testMediationSavesTheMap() throws Exception {
		File png = File.createTempFile("gin", ".png");
		png.deleteOnExit();
		// Arguments are the GetMap URL and the output file, whose image width must match
		// WIDTH=200.
		TestMediation.main(new String[] { "http://localhost:8765/wms?REQUEST=GetMap&LAYERS=a&STYLES=&WIDTH=200&HEIGHT=150",
				png.getPath() });
		assertEquals(200, ImageIO.read(png).getWidth());
	}

	private static Set<String> rewrite(String target, String... parameters) throws Exception {
		// An empty mapping is enough, because the target element is passed straight to
		// rewriteQuery.
		WmsMediator m = new WmsMediator(null, Host.parse("<wm:wms-mapping" + WM + "/>"));
		Map<String, String> p = new LinkedHashMap<String, String>();
		// Arguments alternate name and value. LinkedHashMap keeps them in the client's order.
		for (int i = 0; i < parameters.length; i += 2)
			p.put(parameters[i], parameters[i + 1]);
		List<String> q = m.rewriteQuery(p, Arrays.asList(Host.parse(target).getDocumentElement()));
		// One target gives one URL, whose query is split on '&' into a set, so parameter order is
		// not checked.
		assertEquals(1, q.size());
		String[] url = q.get(0).split("\\?");
		assertEquals("http://h/wms", url[0]);
		return new HashSet<String>(Arrays.asList(url[1].split("&")));
	}

	@Test
	public void parameterActions() throws Exception {
		String target = "<wm:target" + WM + "><wm:service-url> http://h/wms </wm:service-url>"
				+ "<wm:parameter name='layers' action='replace'>GW</wm:parameter><wm:parameter name='BGCOLOR' action='remove'/>"
				+ "<wm:parameter name='TRANSPARENT' action='add-if-absent'>TRUE</wm:parameter></wm:target>";
		// The client's LAYERS=x gives way to layers=GW, so names match without regard to case and
		// the target's spelling is kept. BGCOLOR is dropped, STYLES "a b&c" is URL-encoded as
		// a+b%26c, and TRANSPARENT=TRUE is added because the client sent none.
		assertEquals(Set.of("layers=GW", "STYLES=a+b%26c", "TRANSPARENT=TRUE"),
				rewrite(target, "LAYERS", "x", "BGCOLOR", "0xFFFFFF", "STYLES", "a b&c"));
		// add-if-absent keeps the client's own value, even without pass-through
		assertEquals(Set.of("layers=GW", "TRANSPARENT=FALSE"),
				rewrite(target.replace("<wm:target", "<wm:target pass-through='false'"), "LAYERS", "x", "TRANSPARENT", "FALSE"));
	}

	@Test
	public void passThrough() throws Exception {
		String off = "<wm:target" + WM + " pass-through='false'><wm:service-url>http://h/wms</wm:service-url>"
				+ "<wm:parameter name='LAYERS' action='replace'>GW</wm:parameter></wm:target>";
		// With pass-through off, the client's WIDTH is dropped. Setting it to "TRUE" keeps WIDTH,
		// so the flag is read without regard to case.
		assertEquals(Set.of("LAYERS=GW"), rewrite(off, "LAYERS", "x", "WIDTH", "10"));
		assertEquals(Set.of("LAYERS=GW", "WIDTH=10"), rewrite(off.replace("false", "TRUE"), "LAYERS", "x", "WIDTH", "10"));
	}

	@Test
	public void cleanUrl() {
		// cleanUrl trims the URL and ends it so parameters can be appended directly: with "?" when
		// it has no query, with "&" after an existing query, and unchanged when it already ends in
		// "?" or "&".
		assertEquals("http://h/wms?", WmsMediator.cleanUrl(" http://h/wms "));
		assertEquals("http://h/wms?a=1&", WmsMediator.cleanUrl("http://h/wms?a=1"));
		assertEquals("http://h/wms?a=1&", WmsMediator.cleanUrl("http://h/wms?a=1&"));
		assertEquals("http://h/wms?", WmsMediator.cleanUrl("http://h/wms?"));
	}

	@Test
	public void layerNamesWithQuotes() throws Exception {
		// The &apos; and &quot; entities give names containing single quotes, double quotes and
		// both. Each must be found exactly by getLayerConfiguration.
		WmsMediator m = new WmsMediator(null, Host.parse("<wm:wms-mapping" + WM + "><wm:layer name='it&apos;s'/>"
				+ "<wm:layer name='a&apos;b&quot;c'/><wm:layer name='say &quot;x&quot;'/></wm:wms-mapping>"));
		for (String name : new String[] { "it's", "a'b\"c", "say \"x\"" })
			assertEquals(name, m.getLayerConfiguration(name).getAttribute("name"));
	}
}
