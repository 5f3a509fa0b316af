/*
 * Rewrites the ogc:Filter elements of a request in place and returns the same document. For each
 * filter it gathers, for every PropertyIsEqualTo whose literal resolves to concepts in the
 * mapping, the distinct local values as one sequence for a CombinaisonBuilder. The builder then
 * hands out combinations one at a time; each is written into the original literals before the
 * filter's operator or the enclosing rule is cloned. A null mapping leaves the request untouched.
 */
package ca.gartatro.gsc.lcnp.mapper;

import ca.gartatro.gsc.lcnp.mapper.combinaison.CombinaisonBuilder;
import ca.gartatro.gsc.lcnp.mapper.combinaison.CombinaisonPair;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Maps the concepts in the filters of a request from the global to the local ontology of a mapping
 * document. An ogc:PropertyIsEqualTo whose literal is a global concept takes the concept's local
 * values; a filter with a single combination is changed in place, otherwise each combination
 * becomes one copy of the filter's operator under an ogc:Or (GetFeature), or one copy of the
 * enclosing sld:Rule (SLD).
 */
public class FilterMapping {
	public static String OGC = "http://www.opengis.net/ogc";

	public enum FilterContext {
		getFeatureFilter, sldFilter
	}

	public static Document map(Document request, Document mapping, IContext ctx, FilterContext c) {
		if (mapping == null) {
			ctx.getComponentLogger().error("no mapping document: the request is left unchanged");
			return request;
		}
		VocabMapping vocab = new VocabMapping(mapping);
		NodeList filters = request.getElementsByTagNameNS(OGC, "Filter");
		// The NodeList is live; copying it first keeps filters inside newly cloned rules from
		// being visited again.
		ArrayList<Element> filterList = new ArrayList<Element>();
		for (int n = 0; n < filters.getLength(); n++)
			filterList.add((Element) filters.item(n));

		for (Element filter : filterList) {
			CombinaisonBuilder builder = new CombinaisonBuilder();
			NodeList comparisons = filter.getElementsByTagNameNS(OGC, "PropertyIsEqualTo");
			for (int n = 0; n < comparisons.getLength(); n++) {
				Element comparison = (Element) comparisons.item(n);
				Element literal = getLiteral(comparison);
				if (literal == null)
					continue;
				ArrayList<String> concepts = vocab.resolveSingleTree(literal.getTextContent().trim(), true);
				if (concepts.isEmpty())
					continue;
				ArrayList<CombinaisonPair> sequence = new ArrayList<CombinaisonPair>();
				ArrayList<String> seen = new ArrayList<String>();
				// Duplicate local values are dropped with the first kept, so a value reached from
				// several concepts is tried once.
				for (String local : vocab.applyRules(true, concepts, false)) {
					if (!seen.contains(local)) {
						seen.add(local);
						sequence.add(new CombinaisonPair(comparison, local));
					}
				}
				builder.add(sequence);
			}
			if (builder.isEmpty())
				continue;
			ctx.getComponentLogger().debug("mapping a filter");
			builder.init();
			// With a single combination the literals are set and the filter keeps its shape.
			if (builder.isUnique()) {
				setLiterals(builder.getNextCombinaison());
				continue;
			}

			Element operator = firstElement(filter);
			// Without an enclosing Rule, even in SLD context, the Or path below is taken.
			Element rule = c == FilterContext.sldFilter ? getEnclosing(filter, "Rule") : null;
			// Takes the filter's prefix so it serializes like its siblings; with no prefix it is
			// an unprefixed Or in the OGC namespace.
			Element or = request.createElementNS(OGC, filter.getPrefix() == null ? "Or" : filter.getPrefix() + ":Or");
			ArrayList<CombinaisonPair> combinaison;
			while ((combinaison = builder.getNextCombinaison()) != null) {
				// The original literals are overwritten each round and the clone is taken right
				// after, so each copy freezes one combination; the original is discarded
				// afterwards.
				setLiterals(combinaison);
				if (rule != null)
					rule.getParentNode().insertBefore(rule.cloneNode(true), rule);
				else
					or.appendChild(operator.cloneNode(true));
			}
			if (rule != null)
				rule.getParentNode().removeChild(rule);
			else
				filter.replaceChild(or, operator);
		}
		return request;
	}

	private static void setLiterals(ArrayList<CombinaisonPair> combinaison) {
		for (CombinaisonPair pair : combinaison)
			getLiteral((Element) pair.src).setTextContent((String) pair.target);
	}

	/**
	 * Returns the first ogc:Literal at any depth below the comparison, or null when there is none.
	 */
	private static Element getLiteral(Element comparison) {
		NodeList literals = comparison.getElementsByTagNameNS(OGC, "Literal");
		return literals.getLength() > 0 ? (Element) literals.item(0) : null;
	}

	private static Element firstElement(Element parent) {
		Node n = parent.getFirstChild();
		while (n != null && !(n instanceof Element))
			n = n.getNextSibling();
		return (Element) n;
	}

	private static Element getEnclosing(Element e, String localName) {
		for (Node n = e.getParentNode(); n instanceof Element; n = n.getParentNode())
			if (localName.equals(n.getLocalName()))
				return (Element) n;
		return null;
	}
}
