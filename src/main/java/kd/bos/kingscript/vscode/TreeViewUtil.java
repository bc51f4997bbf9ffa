package kd.bos.kingscript.vscode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

/**
 * 应用树节点显示
 */
public class TreeViewUtil {

    /**
     * Sets the text of each app node (a child of a cloud node) to "name(number)" when showNum is true
     * and to "name" when it is false, with the name and number of that app id.
     */
    public static void convertTreeNodeTextWithNumber(TreeNode root, Boolean showNum) {
        List<TreeNode> appNodes = new ArrayList<>();
        for (TreeNode cloudNode : root.getChildren()) {
            appNodes.addAll(cloudNode.getChildren());
        }
        List<String> appIds = new ArrayList<>(appNodes.size());
        for (TreeNode appNode : appNodes) {
            appIds.add(appNode.getId());
        }
        Map<Object, DynamicObject> apps = BusinessDataReader.loadFromCache("bos_devportal_bizapp",
                new QFilter("id", "in", appIds).toArray());
        for (TreeNode appNode : appNodes) {
            DynamicObject app = apps.get(appNode.getId());
            if (app != null) {
                String name = app.getString("name");
                appNode.setText(showNum ? name + "(" + app.getString("number") + ")" : name);
            }
        }
    }
}
