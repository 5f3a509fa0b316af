/*
 * Association between table nodes, joined through the vw_all_assoc view under an alias such as a4.
 * A null target marks the link as a literal, which adds no join condition. Otherwise, an assoc id
 * looked up by name restricts the join.
 */
package ca.gartatro.gsc.lcnp.serializer.query;

public class LinkNode extends GraphNode {
    private boolean isLiteral;
    private int assoc_id;
    private TableNode targetNode;

    public void setIsLiteral(boolean l) {
        isLiteral=l;
    }
     public TableNode getTarget() {
        return targetNode;
    }

    public void setTarget(TableNode n) {
        this.targetNode=n;
    }

    public boolean getIsLiteral() {
        return isLiteral;
    }
   
    public LinkNode(String name,QueryGraph g,TableNode tNode) {
        super(name,g);
        this.targetNode=tNode;
        isLiteral=targetNode==null;
        assoc_id=g.getAssocId(name);
    }

    public String getAlias() {
        return "a" +n_id;
    }

    public String getFromClause() {
        return "vw_all_assoc "+getAlias();
    }

    /**
     * For example, with src x1, link a4, target x2 and assoc id 7, the result is "x1.id = a4.s_id
     * AND a4.d_id = x2.id AND a4.s_assoc_id = 7". The name "*" leaves out the assoc filter.
     */
    public String getJoinCondition(TableNode src) {
        String alias=getAlias();
        if (!isLiteral) {
            String sql=src.getAlias()+".id = " +alias+".s_id AND " +alias+".d_id = " +targetNode.getAlias()+".id";
            if (!name.equals("*")) {
                sql+=" AND " +alias +".s_assoc_id = " +assoc_id;
            }
            return sql;
        } else {
            return "";
        }
    }
}
