/*
 * Immutable pair of an association id and its name, created by the type catalog from s_assoc and
 * kept in its property table keyed by id.
 */
package ca.gartatro.gsc.lcnp.serializer;

/**
 * Represents a serialisable association
 *
 */
public class NgwdProperty {
    
    /**
     * associated assoc_id
     */

    private int assoc_id;
    private String assoc_name;
    /**
     * Creates a new serialisable property
     * @param id assoc_id
     * @param name association name
     */

    public NgwdProperty(int id, String name) {
     assoc_id = id;
     assoc_name = name;
    }
    public int getAssocId()
    {
        return assoc_id;
    }
    /**
     * Gets the association name
     */

    public String getAssocName()
    {
        return assoc_name;
    }
}
