/*
 * Translates concept names between a global and a local vocabulary, both described by one mapping
 * XML document in the urn:x-lcnp:map namespace. The constructor locates the global-ontology,
 * local-ontology and rules elements, and any of these may be missing and then stays null.
 * resolveSingleTree turns a concept into itself plus every concept name nested below it in one
 * ontology. applyRules looks up rule elements whose global or local attribute equals each case and
 * returns the opposite attribute, optionally expanded the same way. All lookups use Jaxen XPath
 * with the map prefix and a $value variable.
 */
package ca.gartatro.gsc.lcnp.mapper;

import java.util.ArrayList;
import java.util.List;

import org.jaxen.JaxenException;
import org.jaxen.SimpleVariableContext;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VocabMapping {
    
    public static String MAP = "urn:x-lcnp:map";
    protected Document ontology = null;
	protected Element globalOntology;
	protected Element localOntology;
	protected Element rulesNode;
    protected ArrayList<ProcessorParameter> params = null;
    
    public void setParams(ArrayList<ProcessorParameter> pp) {
        this.params = pp;
    }
    
    public VocabMapping(Document rules) {
        this.ontology = rules;
        // getElementsByTagNameNS searches all descendants, so these elements need not be direct
        // children of the root, and the first match in document order wins.
        this.globalOntology = getSingleElement(MAP, "global-ontology", ontology.getDocumentElement());
  		this.localOntology = getSingleElement(MAP, "local-ontology", ontology.getDocumentElement());
  		this.rulesNode = getSingleElement(MAP, "rules", ontology.getDocumentElement());
    }
    
    /*
     * Resolve the tree of each case and gather all the results
     */
	public ArrayList<String> resolveTree(ArrayList<String> cases, boolean global) {
		// Results are concatenated in case order, and duplicates across cases are kept, unlike in
		// the list form of expandTree.
		ArrayList<String> solutions = new ArrayList<String>();
		for (String s : cases) {
			solutions.addAll(resolveSingleTree(s, global));
		}
		return solutions;
	}
	
    /**
     * Expands each case with expandTree and merges the results in first-seen order, dropping names
     * already present; a case with no match adds nothing.
     */
    public ArrayList<String> expandTree(Element rootNode, ArrayList<String> cases) {
    	ArrayList<String> results = new ArrayList<String>();
    	
    	for (String s : cases) {
    		ArrayList<String> exTree = expandTree(rootNode, s);
    		if (exTree != null) {
	    		for (String r : exTree) {
	    			if (!results.contains(r))
	    				results.add(r);
	    		}
    		}
    	}
    	
    	return results;
    }

    
    /**
     * Finds the concept element whose name equals concept anywhere below rootNode, then lists its
     * name followed by each descendant concept's name in document order, skipping repeats. For
     * example, if A contains B and B contains C, A gives [A, B, C] and B gives [B, C]. No match,
     * or an XPath error, gives an empty list.
     */
    public ArrayList<String> expandTree(Element rootNode, String concept) {
    	String xpath = ".//map:concept[@name=$value]";
        ArrayList<String> resolved = new ArrayList<String>();
    	try {
    		
    		// Binding the name as $value means quotes inside a concept name cannot break the
    		// expression.
    		DOMXPath expression = createXPath(xpath, String.valueOf(concept));
            List result = expression.selectNodes(rootNode);
            // With assertions disabled, two or more matches fall through and yield an empty list.
            assert result.size() <= 1;
            //we found an equivalent case
            if (result.size() == 1) {
            	Element r = (Element) result.get(0);
                resolved.add(r.getAttribute("name"));
                
            	DOMXPath childxpath = createXPath(".//map:concept");
                List childs = childxpath.selectNodes(r); 
                for (int c=0; c < childs.size(); c++) {
                	Element el = (Element) childs.get(c); 
                	String s = el.getAttribute("name");
                	if (!resolved.contains(s))
                		resolved.add(s);
                }
                
                return resolved;
            }
        }
        catch(Exception ex) {
        	System.out.println(ex.getMessage());
        }
    	return resolved;
    }
    
	/*
	 * Get all the child from a node. 
	 */
    public ArrayList<String> resolveSingleTree(String oneCase, boolean global) {
    	Element target = global ? this.globalOntology : this.localOntology;
    	//inversed tree. when looking at a null tree, return the other one.
    	if (target == null) {
    		// expandTree runs the same search, so a missing ontology falls back to the other one
    		// with identical results.
    		return expandTree(global ? this.localOntology : this.globalOntology, oneCase);
    	}
    	
    	
    	// The rest mirrors expandTree(Element, String) on the chosen ontology.
    	String xpath = ".//map:concept[@name=$value]";
    
        ArrayList<String> resolved = new ArrayList<String>();
        try {
            DOMXPath expression = createXPath(xpath, String.valueOf(oneCase));
            List result = expression.selectNodes(target);
            assert result.size() <= 1;
            //we found an equivalent case
            if (result.size() == 1) {
            	Element r = (Element) result.get(0);
                resolved.add(r.getAttribute("name"));
                
            	DOMXPath childxpath = createXPath(".//map:concept");
                List childs = childxpath.selectNodes(r); 
                for (int c=0; c < childs.size(); c++) {
                	Element el = (Element) childs.get(c); 
                	String s = el.getAttribute("name");
                	if (!resolved.contains(s))
                		resolved.add(s);
                }
                
                return resolved;
            }
        }
        catch(Exception ex) {
        	System.out.println(ex.getMessage());
        }
        
    	return resolved;
    }

    /*
     * Apply the mapping rules
     */
    public ArrayList<String> applyRules(boolean globalToLocal, String singleCase, boolean resolveTargetTree) {
    	return applyRules(globalToLocal, makeArray(singleCase), resolveTargetTree);
    }
    
    /**
     * For each case, finds rule elements whose filter attribute equals the case and emits each
     * rule's opposite attribute. For example, with globalToLocal true, a rule global='X' local='Y'
     * turns X into Y. With resolveTargetTree set, Y becomes Y plus its descendants from the local
     * ontology.
     */
    public ArrayList<String> applyRules(boolean globalToLocal, ArrayList<String> cases, boolean resolveTargetTree) {
    	String filter = globalToLocal ? "global" : "local";
    	String result = globalToLocal ? "local" : "global";
    	ArrayList<String> resolved = new ArrayList<String>();
    	
    	// When the target-side ontology is missing, rules are skipped and the cases are only
    	// expanded in the source ontology, with duplicates removed.
    	if ((globalToLocal) && (localOntology == null)) {
    		return expandTree(globalOntology, cases);
    	}
    	if ((!globalToLocal) && (globalOntology == null)) {
    		return expandTree(localOntology, cases);
    	}
    	
        for (String thisCase : cases) {
        	try {
	            // The path is relative to rulesNode, so only its direct rule children can match.
	            DOMXPath ruleExpression = createXPath("map:rule[@" + filter + " = $value]", String.valueOf(thisCase));
	                List rules = ruleExpression.selectNodes(rulesNode);
	                if (rules.size() == 0) {
	                	// no matching rule. use the unmatched value
	                	   resolved.add(getUnmatched(filter));
	                }
	                for (int r=0; r < rules.size(); r++) {
	                	Element rule = (Element) rules.get(r);
	                	String target = rule.getAttribute(result);
	                	if (resolveTargetTree) { 
	                		// Passing !globalToLocal selects the ontology on the target side,
	                		// which is the local one for global-to-local.
	                		resolved.addAll(resolveSingleTree(target, !globalToLocal));
	                	}
	                	else {
	                		resolved.add(target);
	                	}
	                } 
	       		}
	        	catch(Exception ex) {
	           		// Any exception while handling a case adds the literal NULL in place of that
	           		// case's results.
	           		resolved.add("NULL");
	        }
            
        }
        return resolved;
    }
    
    /**
     * Returns the unmatchedGlobal attribute of the rules element for 'global' (any case) and
     * unmatchedLocal otherwise; DOM returns an empty string for an absent attribute. An exception,
     * such as one from a null rulesNode, yields '0'.
     */
    protected String getUnmatched(String direction) {
    	try {
    		if (direction.equalsIgnoreCase("global")) 
    			return rulesNode.getAttribute("unmatchedGlobal");
    		return rulesNode.getAttribute("unmatchedLocal");
    	}
    	catch(Exception ex) {
    		return "0";
    	}
    }
    
    
    public static ArrayList<String> makeArray(String s) {
    	ArrayList<String> oneItem = new ArrayList<String>();
		oneItem.add(s);
		return oneItem;
	}


	/**
	 * Returns the first descendant with that namespace and local name, or null when there is none.
	 */
	protected Element getSingleElement(String ns, String localName, Element src) {
        NodeList nl = src.getElementsByTagNameNS(ns, localName);
        if (nl.getLength() > 0)
            return (Element) nl.item(0);
        return null;
    }
	
	/**
	 * Binds the map prefix to MAP so that expressions can name map:concept and map:rule.
	 */
	protected DOMXPath createXPath(String xpath) throws JaxenException { 
		DOMXPath expression = new DOMXPath(xpath);
    	expression.addNamespace("map", MAP);
    	return expression;
    }
	
	/*
	 * Create an expression where $value is bound to the given string
	 */
	protected DOMXPath createXPath(String xpath, String value) throws JaxenException {
		DOMXPath expression = createXPath(xpath);
		// A fresh variable context for each expression keeps one call's binding from reaching
		// another expression.
		SimpleVariableContext variables = new SimpleVariableContext();
		variables.setVariableValue("value", value);
		expression.setVariableContext(variables);
		return expression;
	}
	
    
}
