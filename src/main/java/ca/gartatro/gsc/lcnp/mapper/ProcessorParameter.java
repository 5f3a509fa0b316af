/*
 * Holds one query parameter that Pipeline appends as name=value.
 */
package ca.gartatro.gsc.lcnp.mapper;

public class ProcessorParameter {
    
    public String name;
    public String value;
    
}
