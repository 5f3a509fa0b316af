/*
 * Base query-graph node that takes a number from the graph when built, giving aliases such as x3.
 */
package ca.gartatro.gsc.lcnp.serializer.query;

public class GraphNode {
    protected String name;
    protected int n_id;
    protected QueryGraph g;

    public GraphNode(String name,QueryGraph g) {
        this.g=g;
        this.name=name;
        this.n_id=g.getNextId();
    }
    public String getName() {
        return name;
    }
    public String getAlias() {
        return "x" +n_id;
    }
}
