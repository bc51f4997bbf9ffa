// Stand-in of the platform API: a tree control; its selection is set by host.FormView.select.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public TreeView(String key, List<Map<String, Object>> actions) {
        super(key, actions);
    }

    public void deleteAllNodes() {
        nodes.clear();
        record("deleteAllNodes");
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        record("addNode", node);
    }

    public void setMulti(boolean multi) {
        record("setMulti", multi);
    }

    public TreeState getTreeState() { return treeState; }

    /** Selects the shown nodes of these ids, as a click in the browser does. */
    public void select(List<String> ids) {
        treeState.selectedNodes.clear();
        for (String id : ids) {
            for (TreeNode root : nodes) {
                TreeNode node = root.getTreeNode(id);
                if (node != null) {
                    Map<String, Object> selected = new HashMap<>();
                    selected.put("id", node.getId());
                    selected.put("text", node.getText());
                    selected.put("parentid", node.getParentid());
                    selected.put("isParent", node.getChildren() != null && !node.getChildren().isEmpty());
                    treeState.selectedNodes.add(selected);
                    break;
                }
            }
        }
    }

    public static class TreeState {
        private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

        public List<Map<String, Object>> getSelectedNodes() { return selectedNodes; }
    }
}
