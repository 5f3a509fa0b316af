/*
 * Tests VocabMapping's concept lookups and rules on the shared mapping.xml and on a tiny inline
 * mapping, the output TestMapping prints, and how CombinaisonBuilder enumerates the cartesian
 * product of value sequences. For resolveSingleTree, the tests show true searching the global tree
 * and false the local one, each returning the concept followed by its descendants. For applyRules,
 * the first argument true maps global URNs to local values and false maps the other way.
 */
package ca.gartatro.gsc.lcnp.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.gartatro.gsc.lcnp.Host;
import ca.gartatro.gsc.lcnp.mapper.combinaison.CombinaisonBuilder;
import ca.gartatro.gsc.lcnp.mapper.combinaison.CombinaisonPair;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class VocabMappingTest {
	private static final String AGE = FilterMappingTest.AGE;

	@Test
	public void resolvesInEitherTree() throws Exception {
		VocabMapping m = new VocabMapping(FilterMappingTest.mapping());
		assertEquals(Arrays.asList(AGE + "Ordovician", AGE + "LowerOrdovician", AGE + "UpperOrdovician"),
				m.resolveSingleTree(AGE + "Ordovician", true));
		assertEquals(Arrays.asList("ORD", "ORD-L", "ORD-U"), m.resolveSingleTree("ORD", false));
		// "ORD" exists only in the local tree, and the global tree is present, so searching it
		// gives an empty list.
		assertTrue(m.resolveSingleTree("ORD", true).isEmpty());
	}

	@Test
	public void missingTreeSearchesTheOther() throws Exception {
		// Only a local-ontology is present, yet a global-tree search still finds A and its child
		// B, because the lookup falls back to the other tree.
		VocabMapping m = new VocabMapping(Host.parse("<map:mapping xmlns:map='urn:x-lcnp:map'><map:local-ontology>"
				+ "<map:concept name='A'><map:concept name='B'/></map:concept></map:local-ontology></map:mapping>"));
		assertEquals(Arrays.asList("A", "B"), m.resolveSingleTree("A", true));
		// without a global tree and rules, local to global only expands the local tree
		assertEquals(Arrays.asList("A", "B"), m.applyRules(false, "A", false));
	}

	@Test
	public void rulesGiveLocalValuesUnmatchedValuesAndTargetTrees() throws Exception {
		VocabMapping m = new VocabMapping(FilterMappingTest.mapping());
		assertEquals(Arrays.asList("SIL", "UNKNOWN"),
				m.applyRules(true, new ArrayList<String>(Arrays.asList(AGE + "Silurian", AGE + "Devonian")), false));
		// In the local-to-global direction, an unknown local value gives the global unmatched URN.
		assertEquals(Arrays.asList("urn:cgi:classifier:unknown"), m.applyRules(false, "NOPE", false));
		// With the last argument true, Ordovician's target tree is expected: ORD followed by ORD-L
		// and ORD-U.
		assertEquals(Arrays.asList("ORD", "ORD-L", "ORD-U"), m.applyRules(true, AGE + "Ordovician", true));
	}

	@Test
	public void testMappingPrintsTreeAndLocalNames() throws Exception {
		// TestMapping.main writes to System.out, so output goes to a buffer. The original stream
		// is restored in finally, even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			TestMapping.main(new String[] { "webapp/config/mapping.xml", "urn:cgi:classifier:lithology:igneous" });
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString();
		// Expects a "src:" line for granite, followed by its local codes IGN and GRN, each on its
		// own line.
		assertTrue(printed, printed.contains("src:urn:cgi:classifier:lithology:granite\nIGN\nGRN\n"));
	}

	/**
	 * Each pair has a null first element; enumerate reads only the target.
	 */
	private static ArrayList<CombinaisonPair> sequence(String... targets) {
		ArrayList<CombinaisonPair> s = new ArrayList<CombinaisonPair>();
		for (String t : targets)
			s.add(new CombinaisonPair(null, t));
		return s;
	}

	/**
	 * init is called before the first getNextCombinaison, and null ends the loop. Each combination
	 * is flattened to its targets joined without separators, such as "a1".
	 */
	private static List<String> enumerate(CombinaisonBuilder b) {
		List<String> all = new ArrayList<String>();
		b.init();
		ArrayList<CombinaisonPair> c;
		while ((c = b.getNextCombinaison()) != null) {
			StringBuilder sb = new StringBuilder();
			for (CombinaisonPair p : c)
				sb.append(p.target);
			all.add(sb.toString());
		}
		return all;
	}

	@Test
	public void combinaisonBuilderEnumeratesTheProduct() {
		CombinaisonBuilder b = new CombinaisonBuilder();
		b.add(sequence("a", "b"));
		b.add(sequence("1", "2", "3"));
		List<String> all = enumerate(b);
		assertEquals(6, all.size());
		// 2 × 3 = 6 combinations, compared as a set so their order does not matter.
		assertEquals(Set.of("a1", "a2", "a3", "b1", "b2", "b3"), new HashSet<String>(all));

		CombinaisonBuilder unique = new CombinaisonBuilder();
		unique.add(sequence("a"));
		unique.add(sequence("1"));
		// With one value per sequence the builder reports itself unique and gives the single
		// combination "a1".
		assertTrue(unique.isUnique());
		assertEquals(Arrays.asList("a1"), enumerate(unique));
	}
}
