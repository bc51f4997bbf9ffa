package kd.bos.kingscript.console.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.kingscript.openapi.development.helper.ScriptDBHelper;
import kd.bos.kingscript.vscode.download.DownloadUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 脚本树: 应用 - 脚本
 */
public class KingScriptTreeViewHelper {

    /**
     * A root node with a node per app that has scripts (id = app number, text = app name), each
     * holding a node per script (id = script path, text = its file name).
     */
    public TreeNode buildTree() {
        TreeNode root = new TreeNode(null, "root", "root");
        root.setChildren(new ArrayList<>());
        Map<String, List<String>> scriptPathsByApp = ScriptDBHelper.loadScriptPathByBizAppId();
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number,name",
                new QFilter("id", "in", scriptPathsByApp.keySet()).toArray());
        for (DynamicObject app : apps) {
            String appNumber = app.getString("number");
            TreeNode appNode = new TreeNode(root.getId(), appNumber, app.getString("name"));
            appNode.setChildren(new ArrayList<>());
            for (String scriptPath : scriptPathsByApp.get(app.getString("id"))) {
                appNode.getChildren().add(new TreeNode(appNumber, scriptPath, DownloadUtil.extractFileName(scriptPath)));
            }
            root.getChildren().add(appNode);
        }
        return root;
    }
}
