// Stand-in of the platform API: a node of a tree control.
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;
    private Object data;
    private String color;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() { return parentid; }

    public void setParentid(String parentid) { this.parentid = parentid; }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public List<TreeNode> getChildren() { return children; }

    public void setChildren(List<TreeNode> children) { this.children = children; }

    public Object getData() { return data; }

    public void setData(Object data) { this.data = data; }

    public String getColor() { return color; }

    public void setColor(String color) { this.color = color; }

    public TreeNode getTreeNode(String id) {
        if (id.equals(this.id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode child : children) {
                TreeNode node = child.getTreeNode(id);
                if (node != null) {
                    return node;
                }
            }
        }
        return null;
    }
}
