/*
 * Stand-in for the remote WMS map servers that the mediation document targets, which can't be
 * reached from here: a small WMS 1.1.1 on the JDK's HTTP server, on loopback only.
 * Usage: WmsStandIn PORT LAYER [LAYER ...]
 */
package wms;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves a small WMS 1.1.1 over HTTP. start binds the server to the loopback address and sends
 * every request to handle, which reads the query with parameters and picks a reply from REQUEST.
 * GetMap and GetLegendGraphic return PNGs from image that only print the requested layer and style
 * names. GetCapabilities and DescribeLayer list the layers given at start, GetFeatureInfo echoes
 * its query as text, and any other request gets a service exception with status 400. The layer
 * list is the only state, and it is only read.
 */
public class WmsStandIn {
	private final List<String> layers;

	public WmsStandIn(List<String> layers) {
		this.layers = layers;
	}

	public static void main(String[] args) throws IOException {
		// The first argument is the port and the rest are layer names; with no arguments args[0]
		// throws ArrayIndexOutOfBoundsException, and a non-numeric port throws
		// NumberFormatException.
		start(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
		System.out.println("WMS stand-in on http://localhost:" + args[0] + "/wms");
	}

	public static HttpServer start(int port, List<String> layers) throws IOException {
		// A backlog of 0 lets the JDK pick its default; port 0 lets the system choose a free port,
		// which the caller can read from the returned server.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// A context on "/" matches every path, so /wms and any other path reach handle.
		server.createContext("/", new WmsStandIn(layers)::handle);
		server.start();
		return server;
	}

	/** Query parameters with upper-cased names, URL-decoded. */
	static Map<String, String> parameters(String query) {
		Map<String, String> p = new HashMap<String, String>();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				// eq > 0 drops pairs with no '=' or with an empty name; a repeated name keeps its
				// last value. Decoding after the split keeps an encoded %26 inside a value from
				// splitting it. For example, "request=GetMap&x" gives {REQUEST=GetMap}.
				if (eq > 0)
					p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).toUpperCase(),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return p;
	}

	void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = parameters(ex.getRequestURI().getRawQuery());
		// String.valueOf turns a missing REQUEST into "null", so the checks below need no null
		// test, and the exception text reads "unknown request null".
		String request = String.valueOf(p.get("REQUEST"));
		byte[] body;
		String type;
		int status = 200;
		if (request.equalsIgnoreCase("GetMap")) {
			// A missing or non-numeric WIDTH or HEIGHT makes Integer.parseInt throw
			// NumberFormatException before any response is sent.
			body = image(Integer.parseInt(p.get("WIDTH")), Integer.parseInt(p.get("HEIGHT")),
					"LAYERS=" + p.get("LAYERS"), "STYLES=" + p.get("STYLES"));
			type = "image/png";
		} else if (request.equalsIgnoreCase("GetLegendGraphic")) {
			// The legend is always 160 by 40, whatever size was requested.
			body = image(160, 40, "LAYER=" + p.get("LAYER"), "STYLE=" + p.get("STYLE"));
			type = "image/png";
		} else if (request.equalsIgnoreCase("GetCapabilities")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><WMT_MS_Capabilities version=\"1.1.1\">"
					+ "<Service><Name>OGC:WMS</Name><Title>WMS stand-in</Title></Service><Capability><Layer><Title>all</Title>");
			for (String l : layers)
				xml.append("<Layer queryable=\"1\"><Name>" + l + "</Name><Title>" + l + "</Title></Layer>");
			body = xml.append("</Layer></Capability></WMT_MS_Capabilities>").toString().getBytes(StandardCharsets.UTF_8);
			type = "application/vnd.ogc.wms_xml";
		} else if (request.equalsIgnoreCase("DescribeLayer")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><WMS_DescribeLayerResponse version=\"1.1.1\">");
			for (String l : layers)
				xml.append("<LayerDescription name=\"" + l + "\" owsType=\"WFS\"/>");
			body = xml.append("</WMS_DescribeLayerResponse>").toString().getBytes(StandardCharsets.UTF_8);
			type = "text/xml";
		} else if (request.equalsIgnoreCase("GetFeatureInfo")) {
			// The raw query is echoed undecoded, so the client sees exactly what it sent.
			body = ("QUERY_LAYERS=" + p.get("QUERY_LAYERS") + " X=" + p.get("X") + " Y=" + p.get("Y") + "\nquery: "
					+ ex.getRequestURI().getRawQuery() + "\n").getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		} else {
			body = ("<?xml version=\"1.0\"?><ServiceExceptionReport version=\"1.1.1\"><ServiceException>unknown request "
					+ request + "</ServiceException></ServiceExceptionReport>").getBytes(StandardCharsets.UTF_8);
			type = "application/vnd.ogc.se_xml";
			status = 400;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		// body.length counts the encoded bytes, so the declared length matches what is written;
		// none of these bodies is empty, so the fixed length is always positive.
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** A PNG of that size with each line of text drawn on it. */
	static byte[] image(int width, int height, String... lines) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(230, 240, 255));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], 4, 15 * (i + 1));
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
