/*
 * Tests how FilterMapping rewrites OGC filters in a WFS GetFeature request or an SLD document,
 * using the vocabulary mapping in webapp/config/mapping.xml. Each test parses a small request with
 * Host.parse and passes it to FilterMapping.map, together with mapping() and this class as the
 * IContext. It then checks the ogc:Literal, ogc:Or and ogc:And elements of the document that comes
 * back. As the IContext, the class gives a NullLogger, a null resolver and a null parser.
 */
package ca.gartatro.gsc.lcnp.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import ca.gartatro.gsc.lcnp.Host;
import ca.gartatro.gsc.lcnp.mapper.FilterMapping.FilterContext;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.logger.NullLogger;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.excalibur.xml.dom.DOMParser;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** FilterMapping on the sample mapping document. */
public class FilterMappingTest implements IContext {
	/**
	 * Shared with VocabMappingTest. Appending a name such as "Silurian" gives the full concept URN
	 * that the mapping resolves.
	 */
	static final String AGE = "urn:cgi:classifier:ICS:StratChart:2008:";
	private static final String OGC = FilterMapping.OGC;

	/**
	 * The path is relative, so the tests must run from the project root. Without
	 * setNamespaceAware(true) the DOM would carry no namespace URIs, and every
	 * getElementsByTagNameNS lookup would find nothing.
	 */
	static Document mapping() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new File("webapp/config/mapping.xml"));
	}

	/**
	 * The ogc prefix is left unbound here, so the fragment only parses inside a wrapper that
	 * declares xmlns:ogc.
	 */
	private static String equalTo(String property, String literal) {
		return "<ogc:PropertyIsEqualTo><ogc:PropertyName>" + property + "</ogc:PropertyName><ogc:Literal>" + literal
				+ "</ogc:Literal></ogc:PropertyIsEqualTo>";
	}

	/**
	 * Wraps the operator in GetFeature/Query/Filter, maps it in the getFeatureFilter context and
	 * returns the root element of the mapped document.
	 */
	private Element getFeature(String operator) throws Exception {
		Document request = Host.parse("<wfs:GetFeature xmlns:wfs='http://www.opengis.net/wfs' xmlns:ogc='" + OGC
				+ "'><wfs:Query><ogc:Filter>" + operator + "</ogc:Filter></wfs:Query></wfs:GetFeature>");
		return FilterMapping.map(request, mapping(), this, FilterContext.getFeatureFilter).getDocumentElement();
	}

	/**
	 * Gathers every ogc:Literal under e into a set, so the assertions ignore order and duplicates.
	 */
	private static Set<String> literals(Element e) {
		Set<String> values = new HashSet<String>();
		NodeList l = e.getElementsByTagNameNS(OGC, "Literal");
		for (int i = 0; i < l.getLength(); i++)
			values.add(l.item(i).getTextContent());
		return values;
	}

	@Test
	public void oneLocalValueIsReplacedInPlace() throws Exception {
		// Silurian has exactly one local value, so the literal is replaced in place and no Or is
		// added.
		Element r = getFeature(equalTo("age", AGE + "Silurian"));
		assertEquals(0, r.getElementsByTagNameNS(OGC, "Or").getLength());
		assertEquals(Set.of("SIL"), literals(r));
	}

	@Test
	public void severalLocalValuesGiveAnOr() throws Exception {
		// Ordovician and its two child concepts give three local codes, so the single comparison
		// becomes an Or of three PropertyIsEqualTo elements.
		Element r = getFeature(equalTo("age", AGE + "Ordovician"));
		Element or = (Element) r.getElementsByTagNameNS(OGC, "Or").item(0);
		assertEquals(3, or.getElementsByTagNameNS(OGC, "PropertyIsEqualTo").getLength());
		assertEquals(Set.of("ORD", "ORD-L", "ORD-U"), literals(or));
	}

	@Test
	public void twoMappedComparisonsGiveEveryCombination() throws Exception {
		// Age gives three values and the driller comparison is not mapped. Six And elements
		// therefore mean two lithology values, one And per age-lithology pair, each keeping Acme
		// as its third literal.
		Element r = getFeature("<ogc:And>" + equalTo("age", AGE + "Ordovician")
				+ equalTo("lithology", "urn:cgi:classifier:lithology:igneous") + equalTo("driller", "Acme") + "</ogc:And>");
		NodeList and = r.getElementsByTagNameNS(OGC, "And");
		assertEquals(6, and.getLength());
		Set<String> combinations = new HashSet<String>();
		for (int i = 0; i < and.getLength(); i++) {
			NodeList l = ((Element) and.item(i)).getElementsByTagNameNS(OGC, "Literal");
			combinations.add(l.item(0).getTextContent() + "+" + l.item(1).getTextContent());
			assertEquals("Acme", l.item(2).getTextContent());
		}
		// Six distinct pairs, so no combination is repeated.
		assertEquals(6, combinations.size());
	}

	@Test
	public void otherLiteralsStayAndUnmatchedConceptsGetTheUnmatchedValue() throws Exception {
		// Devonian has no local match and becomes UNKNOWN. The literal of the PropertyIsLike on
		// age is expected back unchanged, as its full URN.
		Element r = getFeature("<ogc:And>" + equalTo("driller", "Acme") + equalTo("age", AGE + "Devonian")
				+ "<ogc:PropertyIsLike><ogc:PropertyName>age</ogc:PropertyName><ogc:Literal>" + AGE
				+ "Silurian</ogc:Literal></ogc:PropertyIsLike></ogc:And>");
		assertEquals(Set.of("Acme", "UNKNOWN", AGE + "Silurian"), literals(r));
	}

	@Test
	public void sldRuleIsCopiedForEachCombination() throws Exception {
		Document sld = Host.parse("<sld:StyledLayerDescriptor xmlns:sld='http://www.opengis.net/sld' xmlns:ogc='" + OGC
				+ "'><sld:FeatureTypeStyle><sld:Rule><sld:Name>r</sld:Name><ogc:Filter>" + equalTo("age", AGE + "Ordovician")
				+ "</ogc:Filter></sld:Rule></sld:FeatureTypeStyle></sld:StyledLayerDescriptor>");
		// In the sldFilter context, the whole Rule is expected to be copied once per local value
		// instead of an Or being added: three rules and no Or.
		Element r = FilterMapping.map(sld, mapping(), this, FilterContext.sldFilter).getDocumentElement();
		NodeList rules = r.getElementsByTagNameNS("http://www.opengis.net/sld", "Rule");
		assertEquals(3, rules.getLength());
		assertEquals(0, r.getElementsByTagNameNS(OGC, "Or").getLength());
		assertEquals(Set.of("ORD", "ORD-L", "ORD-U"), literals(r));
	}

	@Test
	public void noMappingLeavesTheRequest() throws Exception {
		Document request = Host.parse("<ogc:Filter xmlns:ogc='" + OGC + "'>" + equalTo("age", AGE + "Ordovician") + "</ogc:Filter>");
		// With a null mapping, map returns the very same Document object, and its literal stays
		// untouched.
		assertSame(request, FilterMapping.map(request, null, this, FilterContext.getFeatureFilter));
		assertEquals(Set.of(AGE + "Ordovician"), literals(request.getDocumentElement()));
	}

	public Logger getComponentLogger() {
		// Log output from the mapping is discarded.
		return new NullLogger();
	}

	public SourceResolver getResolver() {
		return null;
	}

	public DOMParser getParser() {
		return null;
	}
}
