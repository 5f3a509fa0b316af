/*
 * Holds a source, a target and an optional context as untyped public fields; toString casts src to
 * a DOM Element and prints its tag name and the target.
 */
package ca.gartatro.gsc.lcnp.mapper.combinaison;

import org.w3c.dom.Element;

public class CombinaisonPair {
    
    public Object src;
    public Object target;
    public Object context;
    
    public CombinaisonPair(Object src, Object target) {
        this.src = src;
        this.target = target;
        this.context = null;
    }
    public CombinaisonPair(Object src, Object target, Object context) {
        this.src = src;
        this.target = target;
        this.context = context;
    }
    
    @Override
    public String toString() {
        return ((Element)src).getTagName() + " -> " + target;
    }
}
