package kd.bos.kingscript.openapi.development.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

/**
 * 返回给 VS Code 的脚本树节点
 */
public class SimpleScriptTreeNode {
    private String id;
    private String text;
    private List<SimpleScriptTreeNode> children;

    /**
     * Copies the tree. At the app level (the root's children) only the apps whose id, the app number,
     * is in followAppIds are kept; all of them when followAppIds is null or empty.
     */
    public static SimpleScriptTreeNode convertFromTreeNode(TreeNode treeNode, Set<String> followAppIds) {
        SimpleScriptTreeNode node = new SimpleScriptTreeNode();
        node.id = treeNode.getId();
        node.text = treeNode.getText();
        if (treeNode.getChildren() != null) {
            node.children = new ArrayList<>(treeNode.getChildren().size());
            for (TreeNode child : treeNode.getChildren()) {
                if (followAppIds == null || followAppIds.isEmpty() || followAppIds.contains(child.getId())) {
                    node.children.add(convertFromTreeNode(child, null));
                }
            }
        }
        return node;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<SimpleScriptTreeNode> getChildren() {
        return children;
    }
}
