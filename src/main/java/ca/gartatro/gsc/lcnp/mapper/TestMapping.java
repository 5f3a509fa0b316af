package ca.gartatro.gsc.lcnp.mapper;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class TestMapping {
	
	/**
	 * Resolves one concept in the global tree, then maps the results to local names without
	 * expanding the target tree.
	 */
	public static void main(String[] args) {
		String thisCase = args.length > 1 ? args[1] : "urn:cgi:classifier:ICS:StratChart:2008:Ordovician";
		
		Document map = loadDocument(args.length > 0 ? args[0] : "C:\\cocoon-2.1.9-src\\cocoon-2.1.9\\build\\webapp\\geosciml\\mediator\\bgs_mapping.xml");
		if (map == null)
			return;
		VocabMapping m = new VocabMapping(map);
		
		System.out.println("Resolution for:" + thisCase);
		//step 1: resolve a concept into a tree. If Global to local, start on the global ontology. If Local to global,
		// start on the local ontology. 
		ArrayList<String> s = m.resolveSingleTree(thisCase, true);
		for (String o : s)
			System.out.println("src:" + o);
		
		//step 2, APPLY RULES TO ALL SOURCE NODES.
		// if Global to local, apply the rules to the source end. 
		// telling if resolveTargetTree is true will add all the child nodes. TRUE: add children nodes, if not, only add the node specified in the rule. 
		ArrayList<String> solution = m.applyRules(true, s, false); 
		for (String o : solution)
			System.out.println(o);
		System.out.println("---------------");
	}


	
	/**
	 * Parses the file with namespaces on; prints the error and returns null on any failure, so
	 * callers must check for null.
	 */
	public static Document loadDocument(String path) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);            
        factory.setIgnoringElementContentWhitespace(false);
        try {
        	DocumentBuilder parser = factory.newDocumentBuilder();
        	return parser.parse(path);
        }
        catch(Exception ex) {
        	System.out.println(ex.getMessage());
        }
        return null;
		
	}

}
