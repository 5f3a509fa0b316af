package ca.gartatro.gsc.lcnp.mapper.combinaison;

import java.util.ArrayList;

/**
 * Enumerates the cartesian product of the added sequences, one pair per sequence, like an odometer
 * counting down.
 */
public class CombinaisonBuilder {
    private ArrayList<ArrayList<CombinaisonPair>> terms;
    private ArrayList<Integer> idx;
    private boolean hasMoreItems;
    
    public CombinaisonBuilder() {
        this.terms = new ArrayList<ArrayList<CombinaisonPair>>();
        this.idx = new ArrayList<Integer>();
        this.hasMoreItems = true;
    }
    
    public void add(ArrayList<CombinaisonPair> sequence) {
        this.terms.add(sequence);
    }
    
    /**
     * This must be called at least once before we start any combinaison building
     */
    public void init() {
        // Cursors start at each sequence's last index; an empty sequence gives -1 and makes
        // buildCombinaison fail.
        idx.clear();
        for (ArrayList sequence : terms) {
            idx.add(sequence.size() - 1);
        }
        hasMoreItems = terms.size() != 0;
        
    }
    
    public boolean isEmpty() {
        if (terms.size() == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Move the internal pointer for each sequence. This will iterate each combinaison until the last
     */
    protected boolean moveNext() {
        // Decrements the rightmost cursor above zero, and resets the ones after it to their last
        // index. Example: sizes 2,3 at [1,0] become [0,2].
        if (isLast() != true) {
            int cursor = terms.size() - 1;
            while (true) {
                if (idx.get(cursor) > 0) {
                    idx.set(cursor, idx.get(cursor) - 1);
                    break;
                } 
                idx.set(cursor,  terms.get(cursor).size() - 1);
                    
                cursor--;
            }
        } else {
            hasMoreItems = false;
        }
        return hasMoreItems;
    }
    
    /**
     * Get the next combinaison. To be used after init() was called
     */
    public ArrayList<CombinaisonPair> getNextCombinaison() {
        // Builds from the current cursors before advancing, so the all-zero combination is still
        // returned; null means exhausted.
        ArrayList<CombinaisonPair> seq = null;
        if (hasMoreItems) {
            seq = buildCombinaison();
            moveNext();
        }
        return seq;
    }
    
    /*
     * get the term at each array at the position cursor
     */
    private ArrayList<CombinaisonPair> buildCombinaison() {
        ArrayList<CombinaisonPair> sequence = new ArrayList<CombinaisonPair>();

        for (int i=0; i < terms.size(); i++) {
            int currentIdx = idx.get(i);
            sequence.add(terms.get(i).get(currentIdx));
        }
        return sequence;
    }


    /**
     * Check if this combinaison has a single possible result
     */
    public boolean isUnique() {
        // The sum of (size-1) is 0 only when every sequence holds exactly one item, i.e. one
        // combination.
        int totalPermutation = 0;
        for (ArrayList sequence : terms) {
            totalPermutation = totalPermutation + sequence.size() -1 ;
        }
        if (totalPermutation == 0)
            return true;
        else
            return false;
    }
    /**
     * Verify if the builder has reach the last combinaison.
     * This is called to stop the combinaison iterator
     */
    public boolean isLast() {
        // All cursors at 0 marks the final combination.
        int idxSum = 0;
        for (Integer i: idx) {
            idxSum += i;
        }
        if (idxSum == 0) 
            return true;
        return false;
    }

}
