/*
 * Pairs a table node with a literal link, storing the graph's field type for them. The property
 * name reads like x2.title.
 */
package ca.gartatro.gsc.lcnp.serializer.query;

import ca.gartatro.gsc.lcnp.serializer.NgwdField;

public class PropertyNode {
    public NgwdField fldType;
    public TableNode srcTable;
    public LinkNode literalNode;
    public QueryGraph q;

    public PropertyNode(TableNode n,LinkNode l,QueryGraph q) {
        this.srcTable=n;
        this.literalNode=l;
        this.q=q;
        this.fldType=q.getLiteralType(srcTable,literalNode);
    }

    public String getPropertyName() {
        return srcTable.getAlias()+"." +literalNode.getName();
    }
}
