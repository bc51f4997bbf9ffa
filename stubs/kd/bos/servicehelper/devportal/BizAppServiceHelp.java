// Stand-in of the platform API: the tree of clouds and their apps, from bos_devportal_bizcloud and
// bos_devportal_bizapp.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppServiceHelp {
    /**
     * cloudId, appId, type and the three show flags are ignored, unlike the platform's method;
     * here the tree always holds root, cloud and app levels.
     */
    public static TreeNode getSubsysTree(String cloudId, String[] appIds, String appId, String type,
            boolean showUnit, boolean showApp, boolean showCloud) {
        TreeNode root = new TreeNode(null, "root", "root");
        root.setChildren(new ArrayList<>());
        Map<String, TreeNode> cloudNodes = new LinkedHashMap<>();
        for (DynamicObject app : BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,name,bizcloud",
                new QFilter("id", "in", appIds).toArray())) {
            TreeNode cloudNode = cloudNodes.computeIfAbsent(app.getString("bizcloud"), id -> {
                DynamicObject[] clouds = BusinessDataServiceHelper.load("bos_devportal_bizcloud", "id,name",
                        new QFilter("id", "=", id).toArray());
                TreeNode node = new TreeNode(root.getId(), id, clouds.length == 0 ? id : clouds[0].getString("name"));
                node.setChildren(new ArrayList<>());
                root.getChildren().add(node);
                return node;
            });
            TreeNode appNode = new TreeNode(cloudNode.getId(), app.getString("id"), app.getString("name"));
            appNode.setChildren(new ArrayList<>());
            cloudNode.getChildren().add(appNode);
        }
        return root;
    }
}
