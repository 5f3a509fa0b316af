/*
 * Proxies WMS requests to back-end services described by an XML mapping document in the WM
 * namespace. process upper-cases the request's parameter names and dispatches on REQUEST. For
 * capabilities and layer descriptions it streams a configured document. For map, legend and
 * feature-info requests it finds the layer's target elements, rewrites the query through the
 * configured parameter actions, and streams the single resulting URL to the response. The IContext
 * supplies logging, URI resolution and the output stream, and errors are logged through it rather
 * than thrown.
 */
package ca.gartatro.gsc.lcnp.wmsmediation;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Response;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.excalibur.source.Source;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WmsMediator {
	/**
	 * Namespace URI of the mapping document; GetXPath binds it to the wm prefix.
	 */
	public static String WM = "urn:x-lcnp:wms-mapping";

	private IContext ctx;
	private Document config;

	public WmsMediator(IContext ctx, Document mediationConfig) {
		this.ctx = ctx;
		this.config = mediationConfig;
	}

	/**
	 * Names differing only in case collapse to one key, and the last one enumerated wins; each
	 * value is the request's getParameter result for the original name.
	 */
	protected Map<String, String> cleanRequestParameters(Request r) {
		Map<String, String> parameters = new HashMap<String, String>();

		Enumeration att = r.getParameterNames();
		while (att.hasMoreElements()) {
			String thisParam = (String) att.nextElement();
			parameters.put(thisParam.toUpperCase(), r.getParameter(thisParam));
		}

		return parameters;
	}

	/**
	 * Every exception from parsing or the handlers is caught and logged, so the caller never sees
	 * a failure and the response may stay empty.
	 */
	public void process(Request r, Response o) {

		try {
			Map<String, String> parameters = cleanRequestParameters(r);
			if (r == null)
				System.out.println("r is null");
			if (o == null)
				System.out.println("o is null");
			String op = parameters.get("REQUEST");
			if (op == null)
				System.out.println("op is null");

			if (op.equalsIgnoreCase("GetCapabilities")) {
				processCapabilities(o);
			} else if (op.equalsIgnoreCase("DescribeLayer")) {
				processDescribeLayer(o);
			} else if (op.equalsIgnoreCase("GetMap")) {
				processGetMap(o, parameters);
			} else if (op.equalsIgnoreCase("GetLegendGraphic")) {
				processGetLegendGraphic(o, parameters);
			} else if (op.equalsIgnoreCase("GetFeatureInfo")) {
				processGetFeatureInfo(o, parameters);
			} else {
				processError("Error; Unknown request " + op);
			}
		} catch (Exception ex) {
			ctx.logException(ex);
		}

	}

	/**
	 * Only logs; nothing is written to the response.
	 */
	protected void processError(String message) {
		ctx.logMessage(message);
	}

	protected void processCapabilities(Response o) {
		// Uses the first getCapabilities element anywhere in the configuration and streams its
		// href as text/xml; with none, the response is left untouched.
		NodeList gc = config.getDocumentElement().getElementsByTagNameNS(WM,
				"getCapabilities");
		if (gc.getLength() > 0) {
			Element n = (Element) gc.item(0);
			String target = n.getAttribute("href");
			streamSource(target, o, "text/xml");
		}
	}

	private void logDocument(Element d) {
		try {
			Properties p = XMLUtils.createPropertiesForXML(false);
			String nodeContent = XMLUtils.serializeNode(d, p);
			System.out.println(nodeContent);
		} catch (Exception ex) {
			System.out.println("logDocument");
		}
	}

	protected void processDescribeLayer(Response o) {
		NodeList gc = config.getDocumentElement().getElementsByTagNameNS(WM,
				"describeLayer");
		if (gc.getLength() > 0) {
			Element n = (Element) gc.item(0);
			String target = n.getAttribute("href");
			streamSource(target, o, "text/xml");
		}
	}

	/**
	 * Pass-through defaults to true; only a non-empty value other than "true", in any case, turns
	 * it off.
	 */
	protected boolean isPassThrough(Element l) {
		String pt = l.getAttribute("pass-through");
		// an absent attribute is returned as an empty string
		if (pt != null && pt.length() > 0) {
			return pt.equalsIgnoreCase("true");
		}
		return true;
	}

	/**
	 * Builds one URL per target element. Example: service-url "svc", request {LAYERS=a, STYLES=s},
	 * a replace action on LAYERS with text b and pass-through on give "svc?LAYERS=b&STYLES=s&",
	 * with parameters in map iteration order. A missing service-url gives the text "error" as
	 * base. Passed-through names and values are URL-encoded, while action output is appended as
	 * returned.
	 */
	protected ArrayList<String> rewriteQuery(Map<String, String> parameters,
			List targetNodes) {
		ArrayList<String> targets = new ArrayList<String>();
		for (int n = 0; n < targetNodes.size(); n++) {
			Element l = (Element) targetNodes.get(n);
			boolean passthrough = isPassThrough(l);
			StringBuffer query = new StringBuffer();
			String targetUrl = getNodeValue(l, "service-url", "error");
			query.append(cleanUrl(targetUrl));
			Map<String, ParameterAction> pas = getParameterActions(l);
			// A configured action runs on a parameter the request carries; add-if-absent keeps the
			// client's value there, and adds its own below when the client omitted the parameter.
			for (String p : parameters.keySet()) {
				ParameterAction pa = pas.get(p);
				boolean keep = pa instanceof AddIfAbsentParameterAction;
				if (pa != null && !keep) {
					String newParam = pa.getAlteredParameter(ctx, parameters);
					if (newParam != null)
						query.append(newParam + "&");
				} else {
					if (passthrough || keep) {
						String v = parameters.get(p);
						query.append(encodeQueryComponent(p) + "="
								+ encodeQueryComponent(v) + "&");
					}
				}
			}
			// Second pass: add-if-absent rules emit only when the client left their parameter out,
			// and other actions yield null here.
			for (ParameterAction pa : pas.values()) {
				String newParam = pa instanceof AddIfAbsentParameterAction ? pa.getAlteredParameter(ctx, parameters) : null;
				if (newParam != null)
					query.append(newParam + "&");
			}
			targets.add(query.toString());
		}
		return targets;
	}

	protected List getMappingNode(String mapName,
			Map<String, String> parameters) {
		String bbox = parameters.get("BBOX");

		GetXPath("/wm:wms-mapping/wm:layer[@name=" + xpathLiteral(mapName)
				+ "]/wm:getMap/wm:target");

		return null;

	}

	protected void processGetMap(Response o, Map<String, String> parameters)
			throws Exception {
		// The whole LAYERS value, commas included, must equal a layer's name attribute, and FORMAT
		// becomes the response content type.
		String layerOfInterest = parameters.get("LAYERS");
		String contentType = parameters.get("FORMAT");
		List nodes = GetXPath("/wm:wms-mapping/wm:layer[@name="
				+ xpathLiteral(layerOfInterest) + "]/wm:getMap/wm:target");
		ArrayList<String> targets = rewriteQuery(parameters, nodes);
		// Any count other than exactly one target throws, and process logs it.
		if (targets.size() == 1) {
			streamSource(targets.get(0), o, contentType);
		} else {
			throw new Exception("Error, more than one target");
		}
	}

	protected Map<String, ParameterAction> getParameterActions(Element request) {
		Map<String, ParameterAction> acts = new Hashtable<String, ParameterAction>();
		NodeList nl = request.getElementsByTagNameNS(WM, "parameter");
		for (int n = 0; n < nl.getLength(); n++) {
			ParameterAction ac = ParameterAction
					.CreateParameterAction((Element) nl.item(n));
			// Keys are upper-cased to match the request map; an element whose action is unknown
			// yields null and is left out.
			if (ac != null)
				acts.put(ac.getTargetParameter().toUpperCase(), ac);
		}
		return acts;
	}

	/**
	 * Examples: "svc" becomes "svc?", "svc?a=1" becomes "svc?a=1&", and "svc?" or "svc&" are
	 * returned trimmed; a blank string is returned as given.
	 */
	protected static String cleanUrl(String url) {
		String newStr = url.trim();
		int l = newStr.length();
		if (l == 0)
			return url;
		char lastChar = newStr.charAt(l - 1);
		if (lastChar == '?' || lastChar == '&') {
			return newStr;
		} else if (newStr.indexOf('?') < 0) {
			return newStr + '?';
		} else {
			return newStr + '&';
		}
	}

	// encodes a parameter name or value for use in a query string
	private static String encodeQueryComponent(String value) {
		try {
			// A null value becomes the text "null"; every JVM must support UTF-8, so the catch is
			// not expected to run.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}

	// quotes a value as an XPath string literal
	private static String xpathLiteral(String value) {
		// Example: a'b"c becomes concat('a', "'", 'b"c'), since XPath 1.0 string literals cannot
		// escape quotes; a value without single quotes is simply single-quoted.
		String s = String.valueOf(value);
		if (s.indexOf('\'') < 0)
			return "'" + s + "'";
		if (s.indexOf('"') < 0)
			return "\"" + s + "\"";
		return "concat('" + s.replace("'", "', \"'\", '") + "')";
	}

	protected String getNodeValue(Element rootElement, String tagName,
			String defaultValue) {
		// Searches all descendants in the WM namespace and takes the first match's text content.
		NodeList nl = rootElement.getElementsByTagNameNS(WM, tagName);
		if (nl.getLength() == 0)
			return defaultValue;
		return nl.item(0).getTextContent();

	}

	protected void processGetLegendGraphic(Response o,
			Map<String, String> parameters) throws Exception {
		// Legend requests carry their layer in the singular LAYER parameter; otherwise this
		// follows processGetMap.
		String layerOfInterest = parameters.get("LAYER");
		String contentType = parameters.get("FORMAT");
		List nodes = GetXPath("/wm:wms-mapping/wm:layer[@name="
				+ xpathLiteral(layerOfInterest) + "]/wm:getLegendGraphic/wm:target");
		ArrayList<String> targets = rewriteQuery(parameters, nodes);
		if (targets.size() == 1) {
			streamSource(targets.get(0), o, contentType);
		} else {
			throw new Exception("Error, more than one target");
		}
	}

	protected void processGetFeatureInfo(Response o,
			Map<String, String> parameters) throws Exception {
		// The QUERY_LAYERS value selects the layer and INFO_FORMAT sets the content type.
		String layerOfInterest = parameters.get("QUERY_LAYERS");
		String contentType = parameters.get("INFO_FORMAT");
		List nodes = GetXPath("/wm:wms-mapping/wm:layer[@name="
				+ xpathLiteral(layerOfInterest) + "]/wm:getFeatureInfo/wm:target");
		ArrayList<String> targets = rewriteQuery(parameters, nodes);
		if (targets.size() == 1) {
			streamSource(targets.get(0), o, contentType);
		} else {
			throw new Exception("Error, more than one target");
		}
	}

	protected void streamSource(String target, Response resp,
			String contentType) {
		try {
			// Resolution goes through the host's resolver, and Content-Type is set before any byte
			// is written.
			Source inputSource = ctx.getResolver().resolveURI(target);
			resp.setHeader("Content-Type", contentType);

			int length = -1;
			final byte[] buf = new byte[1024 * 4];
			// Copies in 4 KB chunks until read returns -1; the input stream is closed on every path
			// and a failure is logged. The output stream is the host's, which closes it.
			try (InputStream is = inputSource.getInputStream()) {
			while ((length = is.read(buf)) > -1) {
				ctx.getOutputStream().write(buf, 0, length);
			}
			ctx.getOutputStream().flush();
			}
		} catch (Exception ex) {
			ctx.logException(ex);
		}
	}

	protected List GetXPath(String xpath) {
		try {
			DOMXPath expression;
			expression = new DOMXPath(xpath);
			expression.addNamespace("wm", WM);
			// The absolute path is evaluated from the document element; on a syntax or evaluation
			// error the exception is logged and null is returned.
			return expression.selectNodes(config
					.getDocumentElement());
		} catch (Exception ex) {
			ctx.logException(ex);
		}
		return null;
	}

	protected Element getLayerConfiguration(String layerName) throws Exception {
		DOMXPath expression;

		// The leading // finds the layer at any depth; zero or several matches throw, with the
		// layer name in the message.
		expression = new DOMXPath("//wm:wms-mapping/wm:layer[@name=" + xpathLiteral(layerName) + "]");
		expression.addNamespace("wm", WM);
		List pElements = expression.selectNodes(config.getDocumentElement());
		if (pElements.size() == 0) {
			throw new Exception("layer " + layerName + " not found");
		} else if (pElements.size() > 1) {
			throw new Exception("duplicated layer name " + layerName);
		}
		return (Element) pElements.get(0);
	}

	protected String rewriteGetMap(Element layerConfig, Request r){
		return null;
		
	}
}
