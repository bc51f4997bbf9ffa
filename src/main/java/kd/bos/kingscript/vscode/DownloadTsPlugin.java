/*
 * Builds a download dialog that compares the script files reported by the editor client with their
 * cloud copies, then lets the user pull chosen files down. On new data the plugin pushes a
 * get_treedata request; the client's reply reaches doAction, which builds a cloud, app, folder and
 * file tree, marks each file with a compare result and caches the whole tree in the page cache.
 * Search and the two checkboxes rebuild the view from that cache, filtering by text and by
 * unmodified status. The OK button asks for confirmation, then fetches cloud content for the
 * selected files and pushes it back in a write_file message.
 */
package kd.bos.kingscript.vscode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kingscript.openapi.development.ScriptService;
import kd.bos.kingscript.vscode.download.AppAndFileData;
import kd.bos.kingscript.vscode.download.CompareResult;
import kd.bos.kingscript.vscode.download.DownloadUtil;
import kd.bos.kingscript.vscode.download.FileInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.CollectionUtils;

public class DownloadTsPlugin extends AbstractFormPlugin implements ClickListener,
        TreeNodeClickListener, SearchEnterListener, IvsCodeListener {

    /**
     * Resource project name passed to every ResManager.loadKDString call here.
     */
    private static final String BOS_KINGSCRIPT_CONSOLE = "bos-kingscript-console";
    /**
     * 副插件监听 pushclass
     */
    public static final String UPDATE_KINGSCRIPT = "updateKingscript";
    /**
     * get_treedata 获取本地应用及脚本文件数据
     * write_file 将下载文件的内容写入文件
     */
    public static final String GET_TREEDATA = "get_treedata";

    /**
     * Control keys and page-cache keys; tree_data holds the full tree and search_tree the last
     * search result.
     */
    private final String TREEVIEWAP = "treeviewap";
    private final String TREE_KEY = "tree_data";
    private final String SEARCH_TREE_KEY = "search_tree";
    private final String SHOW_MODIFIED = "show_unmodified";
    private final String SHOW_NUM = "shownum";

    private static final Log logger = LogFactory.getLog(DownloadTsPlugin.class);

    /**
     * Obtained once per plugin instance and used for both the cloud comparison and the content
     * lookup.
     */
    private ScriptService scriptService = (ScriptService) ServiceFactory
            .getService("ScriptService");


    @Override
    public void registerListener(EventObject e) {
        // Only the OK button and the search box get listeners here; the search box routes to
        // search().
        Button btn = getView().getControl("btnok");
        Search search = getView().getControl("searchap");
        btn.addClickListener(this);
        search.addEnterListener(this);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // 搜索框输入的内容
        String text = searchEnterEvent.getText();
        TreeView treeView = getView().getControl(TREEVIEWAP);
        // 仅显示已修改的文件
        Boolean showModified = ((Boolean) getModel().getValue(SHOW_MODIFIED));
        // 是否添加序号前缀
        Boolean showNum = ((Boolean) getModel().getValue(SHOW_NUM));
        // Stays null if reading or parsing the cache throws, and the method then stops after
        // showing the error.
        TreeNode treeNode = null;
        try {
            // 从缓存中获取当前所有树节点
            String treeJsonString = getPageCache().get(TREE_KEY);
            treeNode = SerializationUtils
                    .fromJsonString(treeJsonString, TreeNode.class);
        } catch (Exception e) {
            getView().showErrMessage(
                ResManager.loadKDString("获取页面缓存出错！", "DownloadTsPlugin_01",BOS_KINGSCRIPT_CONSOLE),
                e.getMessage());
        }
        if (treeNode == null) {
            return;
        }
        // The order is fixed: the text filter runs, numbering is applied, the result is cached
        // with its unmodified files, then unmodified files are dropped from what is shown.
        filterTreeNode(treeNode, text);
        // 显示序号
        TreeViewUtil.convertTreeNodeTextWithNumber(treeNode, showNum);
        // 存入缓存,供过滤时用
        getPageCache().put(SEARCH_TREE_KEY, SerializationUtils.toJsonString(treeNode));
        // Done after caching, so a later toggle of show_unmodified can bring unmodified files back
        // from search_tree.
        filterUnmodifiedNode(treeNode, showModified);
        treeView.deleteAllNodes();
        treeView.addNode(treeNode);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The session custom parameter decides view permission; without it the form is cancelled
        // with a message instead of opening.
        String session = (String) e.getFormShowParameter().getCustomParam("session");
        if(!DevPortalPermissionUtil.hasViewPermission(session)){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "ProjectGuidPlugin_5", BOS_KINGSCRIPT_CONSOLE));
        }
    }

    @Override
    public void click(EventObject evt) {
        // Permission is checked again at click time against the same session parameter the form
        // was opened with.
        String session = (String) getView().getFormShowParameter().getCustomParam("session");
        if(!DevPortalPermissionUtil.hasViewPermission(session)){
            getView().showErrorNotification(ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "ProjectGuidPlugin_5", BOS_KINGSCRIPT_CONSOLE));
            return;
        }
        Control source = ((Control) evt.getSource());
        if ("btnok".equals(source.getKey())) {
            // 获取选中节点
            TreeView treeView = getView().getControl(TREEVIEWAP);
            List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();

            String prompt = ResManager.loadKDString("下载会更改以下文件: ","DownloadTsPlugin_06",BOS_KINGSCRIPT_CONSOLE) + "\n" ;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(prompt);
            // If any selected leaf has a blank parentid, the flag turns false and no confirmation,
            // and so no download, follows.
            boolean showConfirm = true;
            for (Map<String, Object> selectedNode : selectedNodes) {
                // Parent nodes (cloud, app, folder) are skipped so the prompt lists only file
                // names.
                if ((Boolean) selectedNode.get("isParent")) {
                    continue;
                }
                String line = selectedNode.get("text") + "\n";
                String parentid = (String) selectedNode.get("parentid");
                //没法获取 parentid，说明不是文件节点
                if(StringUtils.isBlank(parentid)){
                    showConfirm = false;
                    continue;
                }
                stringBuilder.append(line);
            }

            if(showConfirm) {
                stringBuilder.append(ResManager.loadKDString("是否继续？","DownloadTsPlugin_02",BOS_KINGSCRIPT_CONSOLE));
                // The callback id "operate" is the one confirmCallBack matches.
                ConfirmCallBackListener operateConfirmCallBackListener = new ConfirmCallBackListener("operate", this);
                getView().showConfirm(stringBuilder.toString(), MessageBoxOptions.OKCancel, operateConfirmCallBackListener);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId){
            case "operate" :
                // Only a Yes result starts the download; any other result or callback id does
                // nothing.
                if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
                    //批量下载文件内容
                    sendDownloadFileMessage();
                }
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 过滤未修改的文件
        TreeView treeView = getView().getControl(TREEVIEWAP);
        Boolean showModified = ((Boolean) getModel().getValue(SHOW_MODIFIED));
        Boolean showNum = ((Boolean) getModel().getValue(SHOW_NUM));
        // Nodes are cleared before the try, so if reading or parsing fails the tree is left empty.
        treeView.deleteAllNodes();
        try {
            // Prefers the cached search result so an active search survives a checkbox toggle;
            // falls back to the full tree when no search has been cached.
            String treeJsonString = getPageCache().get(SEARCH_TREE_KEY);
            if (StringUtils.isBlank(treeJsonString)) {
                treeJsonString = getPageCache().get(TREE_KEY);
            }

            TreeNode rootNode =  SerializationUtils.fromJsonString(treeJsonString, TreeNode.class);
            filterUnmodifiedNode (rootNode, showModified);
            TreeViewUtil.convertTreeNodeTextWithNumber(rootNode, showNum);
            treeView.addNode(rootNode);
        } catch (Exception ex) {
            // Failures are only printed; no message reaches the user.
            ex.printStackTrace();
        }
    }

    /**
     * 以下两个方法具有对应关系
     */
    @Override
    public void afterCreateNewData(EventObject e){
        // The request carries this page's id, the updateKingscript push class and an empty
        // property map; the client's answer comes back through doAction.
        try {
            PushContent pushContent = new PushContent();
            // 请求返回的 action
            pushContent.setAction(GET_TREEDATA);
            // 监听的处理类
            pushContent.setPushClass(UPDATE_KINGSCRIPT);
            pushContent.setPageId(getView().getPageId());
            pushContent.setPropValue(new HashMap<>());
            pushContent.pushMessage(getView());
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public void doAction(PushContent pushContent) {
        // Actions other than get_treedata are ignored.
        switch (pushContent.getAction()) {
            case GET_TREEDATA:
                renderTreeData(pushContent);
                break;
            default:
                break;
        }
    }

    /**
     * Turns the client's reply into the displayed tree: convert the data, index it by app id, keep
     * only apps of the current ISV, add file nodes, drop empty apps, number, cache, then filter
     * for display.
     */
    private void renderTreeData(PushContent pushContent) {
        TreeView treeView = getView().getControl(TREEVIEWAP);
        Map<String, Object> propValue = pushContent.getPropValue();


        // Each entry is a map with number, name, cloudnumber and a files list, as convertTreeData
        // reads it.
        List<Map<String,Object>> treeData = (List<Map<String, Object>>) propValue.get("treeData");
        List<AppAndFileData> appAndFileDataList = convertTreeData(treeData);
        // 构建id-数据的映射
        Map<String, AppAndFileData> idEntityIndex = DownloadUtil.buildIdEntityIndex(appAndFileDataList);

        String[] appIds = DownloadUtil.getAppIds(appAndFileDataList);
        String isv = ISVServiceHelper.getISVInfo().getId();

        // 查询当前 ISV 下的指定应用
        Map<Object, DynamicObject> apps = BusinessDataReader.loadFromCache("bos_devportal_bizapp",
                new QFilter[]{new QFilter("isv", "=", isv).and("id", "in", appIds)});
        // Only apps that both came from the client and belong to the current ISV remain.
        Set<Object> fids = apps.keySet();
        if(fids.isEmpty()){
            logger.info(String.format("isv:%s data is empty", isv));
            // With no matching app the tree stays empty and tree_data is not written.
            return;
        }

        // 获取根节点 tree，不包含文件节点
        TreeNode rootNode = (TreeNode) BizAppServiceHelp.getSubsysTree(null, fids.toArray(new String[0]), null, "app", false, true, true);

        // 为应用节点添加文件节点
        buildAppFileNode(rootNode, idEntityIndex);
        // 过滤没有下级文件的 app 节点
        filterBlankAppNode(rootNode);
        // The cached tree is always numbered, whatever the shownum checkbox says.
        TreeViewUtil.convertTreeNodeTextWithNumber(rootNode, true);
        // 缓存当前所有节点
        getPageCache().put(TREE_KEY, SerializationUtils.toJsonString(rootNode));

        // 仅显示修改过的文件
        Boolean showModified = ((Boolean) getModel().getValue(SHOW_MODIFIED));
        filterUnmodifiedNode(rootNode, showModified);

        treeView.addNode(rootNode);
        // Multi-select lets several files be chosen for one download.
        treeView.setMulti(true);
    }

    /**
     * 将前端传来的应用数据转为后端实体
     */
    private List<AppAndFileData> convertTreeData(List<Map<String,Object>> treeData){
        // Two passes: the first builds entities and gathers app numbers, the second fills ids from
        // one batch number-to-id lookup.
        int i = 0;
        List<AppAndFileData> result = new ArrayList<>(treeData.size());
        String[] appNumbers = new String[treeData.size()];
        for(Map<String,Object> treeDatum : treeData){
            AppAndFileData appAndFileData = new AppAndFileData();
            String number = (String) treeDatum.get("number");
            appNumbers[i++] = number;
            appAndFileData.setNumber(number);
            appAndFileData.setName((String) treeDatum.get("name"));
            appAndFileData.setCloudnumber((String) treeDatum.get("cloudnumber"));
            List<Map<String,String>> files = (List<Map<String, String>>) treeDatum.get("files");

            // Each file map supplies fileName, filePath, content and rawContent.
            List<FileInfo> fileInfoList = new ArrayList<>(files.size());
            for(Map<String,String> file: files){
                FileInfo fileInfo = new FileInfo();
                fileInfo.setFileName(file.get("fileName"));
                fileInfo.setFilePath(file.get("filePath"));
                fileInfo.setContent(file.get("content"));
                fileInfo.setRawContent(file.get("rawContent"));
                fileInfoList.add(fileInfo);
            }
            appAndFileData.setFiles(fileInfoList);
            result.add(appAndFileData);
        }
        // An app number with no entry in the index gets a null id.
        Map<String, String> numberIdIndex = DownloadUtil.getAppNumberIdIndex(appNumbers);
        for(AppAndFileData appAndFileData: result){
            String number = appAndFileData.getNumber();
            appAndFileData.setId(numberIdIndex.get(number));
        }
        return result;
    }

    /**
     * 将 rootNode 的 children 填充文件节点
     * @param rootNode 根节点
     * @param idEntityIndex id与前端传来的应用数据(文件内容与应用目录)的映射
     */
    private void buildAppFileNode(TreeNode rootNode, Map<String, AppAndFileData> idEntityIndex){
        // <云节点><appNode>
        List<TreeNode> cloudNodeList = rootNode.getChildren();
        // Only two levels below the root are walked; file nodes go under each app node.
        for(TreeNode cloudNode: cloudNodeList){
            // <appNode><fileNode>
            List<TreeNode>  appNodeList = cloudNode.getChildren();
            for(TreeNode appNode: appNodeList){
                // rootNode的后代额外添加文件节点 children
                // <fileNode><fileNode>
                addFileNode(appNode, idEntityIndex);
            }
        }
    }

    private void addFileNode(TreeNode appNode, Map<String, AppAndFileData> idEntityIndex){
        // The app node id is the app id, which is also the key of idEntityIndex.
        String appId = appNode.getId();

        // 与云上比较并设置比较结果
        compareAppScript(appId, idEntityIndex);

        AppAndFileData appAndFileData = idEntityIndex.get(appId);
        String appNumber = appAndFileData.getNumber();
        List<FileInfo> files = appAndFileData.getFiles();

        // Files are sorted by their sort code, the path, so folders and files are added to the tree
        // in that order.
        files.sort(Comparator.comparing(FileInfo::getSortCode));

        for(FileInfo file : files){

            String filePath = file.getFilePath();
            TreeNode currentNode = appNode;
            // Keeps the part of the path after the last occurrence of the app number, e.g.
            // "src/app1/a/b/x.ts" with number "app1" gives "/a/b/x.ts", split into "", "a", "b",
            // "x.ts".
            String subPath = filePath.substring(filePath.lastIndexOf(appNumber) + appNumber.length());
            String[] parts = subPath.split("/");
            // The last part is the file name, so only the parts before it become folders; blank
            // parts such as the leading "" are skipped.
            for(int i=0; i<parts.length - 1; i++){
                String part = parts[i];
                if(StringUtils.isNotBlank(part)){
                    // Folder ids are "appId#a/b", the folder's path in the app, so two folders
                    // with the same name in different places get different ids.
                    String folderId = (currentNode == appNode ? appId + "#" : currentNode.getId() + "/") + part;
                    // An existing folder with this id under the current node is reused, so files
                    // in one folder share a node.
                    if(currentNode.getTreeNode(folderId) != null){
                        currentNode = currentNode.getTreeNode(folderId);
                    }else{
                        TreeNode folderNode = new TreeNode(currentNode.getId(), folderId, part);
                        // The "folder" data mark is what the filter methods use to recurse instead
                        // of testing the node as a file.
                        folderNode.setData("folder");
                        addNodeToParent(currentNode, folderNode);
                        currentNode = folderNode;
                    }
                }
            }

            // The file node id is the full file path; getPushContent later sends node ids as the
            // paths to download.
            TreeNode fileNode = new TreeNode(currentNode.getId(), filePath, file.getFileName());
            fileNode.setColor(DownloadUtil.getColorByCompareRes(file.getCompareResult()));
            // The compare result is stored as node data so filterUnmodifiedNode can drop
            // unmodified files later.
            fileNode.setData(file.getCompareResult());
            addNodeToParent(currentNode, fileNode);
        }

    }

    /**
     * Removes app nodes that got no file nodes; cloud nodes are kept even if all their apps go.
     */
    private void filterBlankAppNode(TreeNode rootNode){
        List<TreeNode> cloudNodeList = rootNode.getChildren();
        for(Iterator<TreeNode> iterator = cloudNodeList.iterator(); iterator.hasNext();){
            TreeNode cloudNode = iterator.next();
            List<TreeNode>  appNodeList = cloudNode.getChildren();
            for(Iterator<TreeNode> it = appNodeList.iterator(); it.hasNext();){
                TreeNode appNode = it.next();
                List<TreeNode> children = appNode.getChildren();
                if(CollectionUtils.isEmpty(children)){
                    it.remove();
                }
            }
        }
    }

    /**
     * 过滤未修改的文件
     * @param rootNode 根节点
     * @param onlyShowModified 仅显示被修改的文件
     */
    private void filterUnmodifiedNode(TreeNode rootNode, Boolean onlyShowModified){
        // When the flag is false the tree is left unchanged.
        if(onlyShowModified){
            List<TreeNode> cloudNodeList = rootNode.getChildren();
            for(Iterator<TreeNode> iterator = cloudNodeList.iterator();iterator.hasNext();){
                TreeNode cloudNode = iterator.next();
                List<TreeNode>  appNodeList = cloudNode.getChildren();
                for(Iterator<TreeNode> it = appNodeList.iterator(); it.hasNext();){
                    TreeNode appNode = it.next();
                    // Files and folders directly under the app are filtered in place through the
                    // list's own iterator.
                    List<TreeNode> children = appNode.getChildren();
                    Iterator<TreeNode> fileNodeIterator = children.iterator();
                    removeFileNode(fileNodeIterator);

                    // An app left with nothing is removed; its cloud node stays even if it becomes
                    // empty.
                    if(CollectionUtils.isEmpty(children)){
                        it.remove();
                    }else{
                        appNode.setChildren(children);
                    }
                }
            }
        }
    }

    /**
     * Recursive, post-order: a folder is pruned first, then removed if nothing remains, e.g.
     * folder a holding only an unmodified x.ts loses x.ts and is then dropped itself.
     */
    private void removeFileNode(Iterator<TreeNode> fileNodeIterator){
        while(fileNodeIterator.hasNext()){
            TreeNode node = fileNodeIterator.next();
            Object data = node.getData();
            // Both the enum and its name are matched, so nodes read back from the JSON page cache,
            // where the data may come back as a plain string, are also caught.
            if(CompareResult.UNMODIFIED.equals(data) || "UNMODIFIED".equals(data)){
                fileNodeIterator.remove();
            }else if("folder".equals(data)){
                List<TreeNode> children = node.getChildren();
                Iterator<TreeNode> iterator = children.iterator();
                removeFileNode(iterator);
                if(CollectionUtils.isEmpty(children)){
                    fileNodeIterator.remove();
                }
            }
        }
    }

    /**
     * 过滤展示的节点，移除名称不含搜索内容的文件及过滤后为空的文件夹
     */
    private void filterFileNode(Iterator<TreeNode> fileNodeIterator, String text){
        // Matching is a case-sensitive substring test on the node text; folder names themselves
        // are never tested, a folder stays only if a descendant file matches.
        while(fileNodeIterator.hasNext()){
            TreeNode node = fileNodeIterator.next();
            Object data = node.getData();
            if("folder".equals(data)){
                List<TreeNode> children = node.getChildren();
                // A folder with a null child list is treated as empty and removed.
                if(children != null){
                    Iterator<TreeNode> iterator = children.iterator();
                    filterFileNode(iterator, text);
                }
                if(CollectionUtils.isEmpty(children)){
                    fileNodeIterator.remove();
                    continue;
                }
            }
            // Reached for files, and for folders that still have children, which the folder check
            // keeps.
            if(!"folder".equals(data) && !node.getText().contains(text)){
                fileNodeIterator.remove();
            }
        }
    }


    /**
     * 过滤节点，仅展示匹配过滤器的节点
     */
    private void filterTreeNode(TreeNode treeNode, String text) {
        // Blank search text leaves the tree unchanged.
        if(StringUtils.isNotBlank(text)){
            List<TreeNode> cloudNodeList = treeNode.getChildren();
            for(Iterator<TreeNode> iterator = cloudNodeList.iterator();iterator.hasNext();){
                // 默认全局搜索
                Boolean isQueryScript = Boolean.TRUE;
                TreeNode cloudNode = iterator.next();
                List<TreeNode>  appNodeList = cloudNode.getChildren();
                Iterator<TreeNode> appNodeIterator = appNodeList.iterator();
                for(Iterator<TreeNode> it = appNodeList.iterator(); it.hasNext();){
                    TreeNode node = it.next();
                    String nodeText = node.getText();
                    // 搜索内容为应用名称或编码时，不搜索 ts 文件
                    int index = nodeText.indexOf('(');
                    if(index != -1){
                        String appName = nodeText.substring(0, index);
                        String appNumber = nodeText.substring(index + 1, nodeText.length() - 1);
                        if(text.equals(appName) || text.equals(appNumber)){
                            isQueryScript = Boolean.FALSE;
                            // One match is enough; the rest of this cloud's apps are not checked.
                            break;
                        }
                    }

                    // 搜索内容与应用节点显示名称相同时，同样不搜索 ts 文件
                    if(nodeText.equals(text)){
                        isQueryScript = Boolean.FALSE;
                        break;
                    }

                }
                // A second iterator over the same app list, started before the scan above, does
                // the actual removals.
                while(appNodeIterator.hasNext()){
                    TreeNode appNode = appNodeIterator.next();
                    List<TreeNode> fileNodeList = appNode.getChildren();
                    if(fileNodeList != null){
                        if(isQueryScript){
                            filterFileNode(fileNodeList.iterator(), text);
                        }
                        // An app is removed when it has no files left, whether or not its files
                        // were searched.
                        if(CollectionUtils.isEmpty(fileNodeList)){
                            appNodeIterator.remove();
                        }
                    }
                }
                if(appNodeList.size() == 0){
                    iterator.remove();
                }else{
                    if(!isQueryScript){
                        // When the text named an app, file search is skipped and only apps whose
                        // text contains the text stay, with all their files; e.g. "sal" keeps
                        // "Sales(sal)".
                        appNodeList.removeIf(o -> !o.getText().contains(text));
                        if(appNodeList.size() == 0){
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * 与云上比较
     * @param appId 应用id
     * @param idEntityIndex id 与应用数据的映射
     */
    private void compareAppScript(String appId, Map<String, AppAndFileData> idEntityIndex){
        // The cloud result maps a cloud file path to its content.
        List<String> filePaths = DownloadUtil.getFilePathByAppId(appId, idEntityIndex);
        String appNumber = idEntityIndex.get(appId).getNumber();
        CustomApiResult<Map<String, String>> customApiResult =
                scriptService.compareScripts(0, appNumber, filePaths);

        if(customApiResult.isStatus()){
            Map<String, String> data = customApiResult.getData();
            Set<String> cloudFilePathSet = data.keySet();

            Iterator<String> iterator = cloudFilePathSet.iterator();

            AppAndFileData appAndFileData = idEntityIndex.get(appId);
            // 本地的文件列表
            List<FileInfo> files = appAndFileData.getFiles();
            // Every cloud path is checked against every local file; a match on exact path sets
            // MODIFIED or UNMODIFIED by comparing content.
            while(iterator.hasNext()){
                String cloudFilePath = iterator.next();
                for(FileInfo file: files){
                    // 云端与本地路径相同
                    if(cloudFilePath.equals(file.getFilePath())){
                        // 设置比较结果为内容是否相同
                        String cloudContent = data.get(cloudFilePath);
                        if(cloudContent.equals(file.getContent())){
                            file.setCompareResult(CompareResult.UNMODIFIED);
                        }else{
                            file.setCompareResult(CompareResult.MODIFIED);
                        }
                        // 云端本地均有的文件已比较过，移除后仅保留云端新增的文件
                        iterator.remove();
                    }
                }
            }

            // 云端存在而本地没有的文件，作为新增文件加入列表
            if(cloudFilePathSet.size() > 0){
                for(String cloudFilePath : cloudFilePathSet){
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setFileName(DownloadUtil.extractFileName(cloudFilePath));
                    fileInfo.setFilePath(cloudFilePath);
                    fileInfo.setCompareResult(CompareResult.ADD);
                    files.add(fileInfo);
                }
            }
            // Local files the cloud returned nothing for still have a null result and are dropped,
            // so they never appear in the tree.
            files.removeIf(file -> file.getCompareResult() == null);
        }else{
            // On failure no compare results are set; the error code and message are only printed.
            System.out.println(ResManager.loadKDString("获取脚本比对结果出错！","DownloadTsPlugin_04",BOS_KINGSCRIPT_CONSOLE));
            System.out.println(customApiResult.getErrorCode() + "\n" + customApiResult.getMessage());
        }
    }

    /**
     * Creates the child list on first use, since a new node may have none.
     */
    private void addNodeToParent(TreeNode parentNode, TreeNode childNode){
        List<TreeNode> children = parentNode.getChildren();
        if(children == null){
            children =  new ArrayList<>();
            parentNode.setChildren(children);
        }
        children.add(childNode);
    }

    /**
     * 推送选中文件的内容，供客户端写入文件
     */
    private void sendDownloadFileMessage(){
        // 获取选中节点
        TreeView treeView = getView().getControl(TREEVIEWAP);
        // The selection is read again at callback time, after the user confirmed.
        List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
        // An empty selection shows a tip and sends nothing.
        if(selectedNodes.isEmpty()){
            getView().showTipNotification(
                ResManager.loadKDString("请选择要下载的脚本！","DownloadTsPlugin_05",BOS_KINGSCRIPT_CONSOLE));
            return;
        }
        PushContent pushContent = getPushContent(selectedNodes);
        pushContent.pushMessage(getView());
    }

    /**
     * 将选中的节点转换为消息体
     */
    private PushContent getPushContent(List<Map<String, Object>> selectedNodes){

        // The two lists stay index-aligned, one app id and one file path per selected leaf.
        List<String> appIds = new ArrayList<>(selectedNodes.size());
        List<String> filePaths = new ArrayList<>(selectedNodes.size());

        // Parent ids and file paths (the node ids) are collected only for leaf nodes, one entry of
        // each per file.
        for (Map<String, Object> selectedNode : selectedNodes) {
            if ((Boolean) selectedNode.get("isParent")) {
                continue;
            }
            // A file's parent may be a folder id such as "appId#a/b"; it goes through
            // DownloadUtil.convertParentId before being used as an app id.
            String parentid = DownloadUtil.convertParentId((String) selectedNode.get("parentid"));
            appIds.add(parentid);
            filePaths.add((String) selectedNode.get("id"));
        }

        // Ids are turned into app numbers because the cloud lookup is by number.
        List<String> appNumbers = DownloadUtil.getAppNumberById(appIds);
        List<Map<String, String>> toBeModifiedFiles = getToBeModifiedFiles(appNumbers, filePaths);

        Map<String, Object> propValue = new HashMap<>();
        propValue.put("files", toBeModifiedFiles);
        PushContent pushContent = new PushContent();
        pushContent.setPushClass(UPDATE_KINGSCRIPT);
        // write_file is the action the client handles by writing each path and content pair to
        // disk.
        pushContent.setAction("write_file");
        pushContent.setPageId(getView().getPageId());
        pushContent.setPropValue(propValue);
        return pushContent;
    }

    /**
     * 从云上获取待更改文件的文件路径与内容
     * @param appNumbers 应用编码列表
     * @param filePaths 待更改文件的路径列表
     * @return 文件路径与文件内容的映射
     */
    private List<Map<String, String>> getToBeModifiedFiles(List<String> appNumbers, List<String> filePaths){
        List<Map<String, String>> toBeModifiedFiles = new ArrayList<>();
        // Every selected file path is looked up in every selected app; a path is stored in one app
        // only, so each file is sent once.
        for(String appNumber : appNumbers){
            // One searchScripts call per app number; its data maps file paths to content.
            CustomApiResult<Map<String, String>> apiResult = scriptService.searchScripts(appNumber);
            if (apiResult.isStatus()) {
                Map<String, String> data = apiResult.getData();

                // Each file map holds filePath and content, the shape the write_file message
                // carries.
                for(String filePath : filePaths){
                    Map<String, String> fileData = new HashMap<>();
                    // Paths not in this app, or with no content, are skipped rather than sent
                    // empty.
                    if(data.get(filePath) != null){
                        fileData.put("filePath", filePath);
                        fileData.put("content", data.get(filePath));
                        toBeModifiedFiles.add(fileData);
                    }
                }
            }else{
                // A failed lookup only skips that app's files; the other apps are still processed.
                System.out.println("获取脚本信息失败！");
            }
        }
        return toBeModifiedFiles;
    }

}
