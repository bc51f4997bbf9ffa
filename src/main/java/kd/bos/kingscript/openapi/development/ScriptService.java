/*
 * Exposes HTTP POST endpoints that let a development client browse the script tree, fetch script
 * sources, compare content digests, check login permission and push added, updated or deleted
 * scripts for an application. Push requests arrive keyed by app number and usually carry
 * Base64-encoded paths and contents. They are converted to app ids, decoded into forward-slash
 * paths, grouped per app and then sent per app to doMsPushScripts, which does the writes. The
 * per-app digest cache read by compareScripts is shared state, and every push through
 * processAndPushScripts clears the affected apps both before and after dispatch.
 */
package kd.bos.kingscript.openapi.development;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.kingscript.console.plugin.KingScriptTreeViewHelper;
import kd.bos.kingscript.openapi.development.cache.ScriptCache;
import kd.bos.kingscript.openapi.development.helper.ScriptDBHelper;
import kd.bos.kingscript.openapi.development.model.SimpleScriptTreeNode;
import kd.bos.kingscript.openapi.development.util.SHA256Hasher;
import kd.bos.kingscript.vscode.DevPortalPermissionUtil;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.kingscript.log.Logs;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;

/**
 * 脚本服务类.
 */
@ApiController(value = "kingscript-script", desc = "kingscript脚本")
public class ScriptService {
    private static final Logger logger = Logs.getLogger();

    /**
     * Rebuilds the full script tree on each searchTree call; one helper instance is held per
     * service object.
     */
    private final KingScriptTreeViewHelper kingScriptTreeViewHelper = new KingScriptTreeViewHelper();

    /**
     * Per-instance cache of path-to-SHA-256 maps keyed by app id, read by compareScripts and
     * cleared by clearCacheForApps around each push.
     */
    private final ScriptCache scriptCache = ScriptCache.create();

    /**
     * Used for the instance-level existence checks, inserts, updates and deletes, while the script
     * loads go through static methods of the same class.
     */
    private final ScriptDBHelper scriptDBHelper = new ScriptDBHelper();

    /**
     * Builds the whole tree, then lets convertFromTreeNode filter it by followAppIds; the root
     * node itself is dropped and only its children are returned.
     */
    @ApiPostMapping("kingscript/dev/search/tree")
    public CustomApiResult<List<SimpleScriptTreeNode>> searchTree(
            @ApiParam(value = "关注应用标识, 空则返回所有") Set<String> followAppIds) {
        logger.info("Searching script tree for app IDs: {}", followAppIds);
        TreeNode projectNode = kingScriptTreeViewHelper.buildTree();
        SimpleScriptTreeNode scriptTreeNode = SimpleScriptTreeNode.convertFromTreeNode(projectNode, followAppIds);
        return CustomApiResult.success(scriptTreeNode.getChildren());
    }

    /**
     * Takes an app number, not an id: it is converted by convertAppId before loading, and the
     * returned map is the same kind that compareScripts turns into digests.
     */
    @ApiPostMapping("kingscript/dev/search/scripts")
    public CustomApiResult<Map<String, String>> searchScripts(
            @ApiParam(value = "应用编码", required = true) String appId) {
        logger.info("Searching scripts for app ID: {}", appId);
        Map<String, String> result = ScriptDBHelper.loadScriptByBizAppId(convertAppId(appId));
        return CustomApiResult.success(result);
    }

    /**
     * Returns digests instead of source so a client can tell which scripts differ without
     * downloading them. Type 0 covers a whole app and goes through the cache, type 1 covers the
     * listed paths and always loads fresh, and any other type yields failure code -1.
     */
    @ApiPostMapping("kingscript/dev/compare/scripts")
    public CustomApiResult<Map<String, String>> compareScripts(
            @ApiParam(value = "类型:0-按应用 1-按脚本", required = true) int type,
            @ApiParam("应用编码") String appId,
            @ApiParam("脚本路径") List<String> scripts) {
        if (type == 0) {
            // appId here is an app number; a blank converted id is rejected before it can become a
            // cache key.
            String app = convertAppId(appId);
            if (StringUtils.isBlank(app)) {
                return CustomApiResult.fail("-1", "appid did not exsit");
            }
            // 从缓存取数据
            Map<String, String> result = scriptCache.getType(app, appPkId -> {
                // The loader hashes each script body with SHA-256, so the cached map holds
                // path-to-digest pairs under the app id, the same key clearCacheForApps later
                // removes.
                Map<String, String> scriptContexts = ScriptDBHelper.loadScriptByBizAppId(appPkId);
                return scriptContexts.entrySet().stream()
                        .collect(Collectors.toMap(
                                Map.Entry::getKey,
                                entry -> SHA256Hasher.hash(entry.getValue())
                        ));
            });
            return CustomApiResult.success(result);
        }
        if (type == 1) {
            // This branch bypasses scriptCache, so its digests reflect the latest load even
            // between cache clears.
            Map<String, String> scriptContexts = ScriptDBHelper.loadScriptByScriptPaths(scripts);
            Map<String, String> result = scriptContexts.entrySet().stream()
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            entry -> SHA256Hasher.hash(entry.getValue())
                    ));
            return CustomApiResult.success(result);
        }

        return CustomApiResult.fail("-1", "The parameter 'type' is invalid.");
    }


    /**
     * Expects Base64-encoded paths and contents (isDecode false), and appId is an app number that
     * pushScriptsInternal converts to an id. Null or empty categories are skipped downstream.
     */
    @ApiPostMapping("kingscript/dev/push/scripts")
    public CustomApiResult<Boolean> pushScripts(
            @ApiParam(value = "应用标识", required = true) String appId,
            @ApiParam("新增脚本") Map<String, String> addScripts,
            @ApiParam("更新脚本") Map<String, String> updateScripts,
            @ApiParam("删除脚本") List<String> deleteScripts) {
        logger.info("Pushing scripts for app: {}", appId);
        pushScriptsInternal(appId, addScripts, updateScripts, deleteScripts, false);
        return CustomApiResult.success(true);
    }

    /**
     * Same as pushScripts, but each category arrives as a list of small maps; they are flattened
     * first, so a path repeated across list items keeps the value from the later item.
     */
    @ApiPostMapping("kingscript/dev/push/scriptarr")
    public CustomApiResult<Boolean> pushScriptArr(
            @ApiParam(value = "应用标识", required = true) String appId,
            @ApiParam("新增脚本") List<Map<String, String>> addScripts,
            @ApiParam("更新脚本") List<Map<String, String>> updateScripts,
            @ApiParam("删除脚本") List<String> deleteScripts) {
        logger.info("Pushing script array for app: {}", appId);
        Map<String, String> addScriptMap = mergeScriptMaps(addScripts);
        Map<String, String> updateScriptMap = mergeScriptMaps(updateScripts);
        pushScriptsInternal(appId, addScriptMap, updateScriptMap, deleteScripts, false);
        return CustomApiResult.success(true);
    }

    /**
     * Null yields an empty map, which pushScriptsInternal treats as no work for that category.
     * Example: [{p1:a}, {p1:b, p2:c}] merges to {p1:b, p2:c}; keys are compared while still
     * encoded.
     */
    private Map<String, String> mergeScriptMaps(List<Map<String, String>> scriptMaps) {
        if (scriptMaps == null) {
            return Collections.emptyMap();
        }
        return scriptMaps.stream()
                .flatMap(map -> map.entrySet().stream())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (v1, v2) -> v2
                ));
    }

    /**
     * Wraps each non-empty category in a single-entry map keyed by the app id so the multi-app
     * processAndPushScripts can be shared with doPushScripts; empty categories stay null. isDecode
     * true means contents are already plain text.
     */
    private void pushScriptsInternal(String appNumber,
                                     Map<String, String> addScripts,
                                     Map<String, String> updateScripts,
                                     List<String> deleteScripts, boolean isDecode) {
        logger.info("Executing pushScriptsInternal for app: {}", appNumber);
        // Converts once up front; every later key, including the cache keys, is this app id.
        String appId = convertAppId(appNumber);
        Map<String, Map<String, String>> addScriptsByApp = null;
        if (MapUtils.isNotEmpty(addScripts)) {
            addScriptsByApp = new HashMap<>();
            addScriptsByApp.put(appId, addScripts);
        }
        Map<String, Map<String, String>> updateScriptsByApp = null;
        if (MapUtils.isNotEmpty(updateScripts)) {
            updateScriptsByApp = new HashMap<>();
            updateScriptsByApp.put(appId, updateScripts);
        }
        Map<String, List<String>> deleteScriptsByApp = null;
        if (CollectionUtils.isNotEmpty(deleteScripts)) {
            deleteScriptsByApp = new HashMap<>();
            deleteScriptsByApp.put(appId, deleteScripts);
        }
        processAndPushScripts(addScriptsByApp, updateScriptsByApp, deleteScriptsByApp, isDecode);
    }

    /**
     * Order matters: clear cache, decode if needed, group by app, dispatch one call per app, clear
     * again. Cache clearing uses the original maps, whose app-id keys are not changed by decoding.
     */
    private void processAndPushScripts(Map<String, Map<String, String>> addScriptsByApp,
                                       Map<String, Map<String, String>> updateScriptsByApp,
                                       Map<String, List<String>> deleteScriptsByApp,
                                       boolean isDecode) {
        clearCacheForApps(addScriptsByApp, updateScriptsByApp, deleteScriptsByApp);
        Map<String, Map<String, String>> newAddScriptsByApp = addScriptsByApp;
        Map<String, Map<String, String>> newUpdateScriptsByApp = updateScriptsByApp;
        Map<String, List<String>> newDeleteScripts = deleteScriptsByApp;
        // When isDecode is false, every path and content is Base64-decoded and paths get forward
        // slashes; invalid Base64 throws IllegalArgumentException and aborts the push before
        // anything is dispatched.
        if (!isDecode) {
            newAddScriptsByApp = decodeBase64AppScriptsMap(addScriptsByApp);
            newUpdateScriptsByApp = decodeBase64AppScriptsMap(updateScriptsByApp);
            newDeleteScripts = decodeBase64AppScriptsList(deleteScriptsByApp);
        }
        // Re-groups by app id so each app gets exactly one dispatch carrying all three categories.
        Map<String, ScriptGroup> groupScriptsByApp = ScriptGroup.groupScriptsByApp(newAddScriptsByApp, newUpdateScriptsByApp, newDeleteScripts);
        for (Map.Entry<String, ScriptGroup> scriptGroupEntry : groupScriptsByApp.entrySet()) {
            String appId = scriptGroupEntry.getKey();
            // The dispatch is routed by app number, so the id is converted back, while the payload
            // maps still use the id.
            String appNumber = convertAppNumber(appId);
            ScriptGroup scriptGroup = scriptGroupEntry.getValue();
            // Asks DispatchServiceHelper to invoke doMsPushScripts of ScriptService for this app;
            // categories without scripts are sent as null, which doMsPushScripts skips.
            DispatchServiceHelper.invokeBOSService(appNumber, "ScriptService",
                    "doMsPushScripts",
                    new Object[] {scriptGroup.hasAddScripts() ? Collections.singletonMap(appId, scriptGroup.getAddScripts()) : null,
                            scriptGroup.hasUpdateScripts() ? Collections.singletonMap(appId, scriptGroup.getUpdateScripts()) : null,
                            scriptGroup.hasDeleteScripts() ? Collections.singletonMap(appId, scriptGroup.getDeleteScripts()) : null});
        }
        // 写入后再清一次，避免写入期间的比对把旧摘要留在缓存中
        clearCacheForApps(addScriptsByApp, updateScriptsByApp, deleteScriptsByApp);
    }

    /**
     * Collects the union of app ids across the three categories, so an app touched by several
     * categories is cleared once. Null maps contribute nothing; the initial capacity of 1 only
     * sizes the set, which grows as needed.
     */
    private void clearCacheForApps(Map<String, Map<String, String>> addScriptsByApp,
                                   Map<String, Map<String, String>> updateScriptsByApp,
                                   Map<String, List<String>> deleteScriptsByApp) {
        Set<String> appsToInvalidate = new HashSet<>(1);
        if (addScriptsByApp != null) {
            appsToInvalidate.addAll(addScriptsByApp.keySet());
        }
        if (updateScriptsByApp != null) {
            appsToInvalidate.addAll(updateScriptsByApp.keySet());
        }
        if (deleteScriptsByApp != null) {
            appsToInvalidate.addAll(deleteScriptsByApp.keySet());
        }
        for (String appPkId : appsToInvalidate) {
            scriptCache.clearType(appPkId);
        }
    }

    /**
     * Accepts Base64-encoded paths and contents for one app and decodes them here. Existing paths
     * become updates, the rest become adds, and nothing is deleted. Because decoding already
     * happened, isDecode true stops a second decode. Null or empty input returns success without
     * any work.
     */
    @ApiPostMapping("kingscript/dev/push/script")
    public CustomApiResult<Boolean> pushScript(
            @ApiParam(value = "新增脚本", required = true) String appId,
            @ApiParam("脚本内容") Map<String, String> scripts) {
        logger.info("Pushing single script for app: {}", appId);
        if (MapUtils.isEmpty(scripts)) {
            return CustomApiResult.success(true);
        }
        Map<String, String> decodedScripts = decodeScripts(scripts);
        // Existence is checked on decoded forward-slash paths, the same form the decode step
        // produces for pushScripts.
        Set<String> existPaths = scriptDBHelper.collectExistPaths(new ArrayList<>(decodedScripts.keySet()));
        Map<String, String> addScripts = filterScripts(decodedScripts, path -> !existPaths.contains(path));
        Map<String, String> updateScripts = filterScripts(decodedScripts, existPaths::contains);
        pushScriptsInternal(appId, addScripts, updateScripts, Collections.emptyList(), true);
        return CustomApiResult.success(true);
    }

    /**
     * Decodes keys and values and normalises path separators. Collectors.toMap throws
     * IllegalStateException if two keys decode to the same path, e.g. a\b.js and a/b.js both
     * becoming a/b.js.
     */
    private Map<String, String> decodeScripts(Map<String, String> scripts) {
        return scripts.entrySet().stream()
                .collect(Collectors.toMap(
                        script -> convertToUnixPath(decodeBase64(script.getKey())),
                        script -> decodeBase64(script.getValue())
                ));
    }

    /**
     * Keeps entries whose key passes the predicate; pushScript calls it with complementary
     * predicates, so each path lands in exactly one of add or update.
     */
    private Map<String, String> filterScripts(Map<String, String> scripts, Predicate<String> predicate) {
        return scripts.entrySet().stream()
                .filter(entry -> predicate.test(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Production is rejected with code 102 before any permission lookup; otherwise a missing
     * permission gives code 101. The phone argument is only logged.
     */
    @ApiPostMapping("kingscript/dev/login/checkPermission")
    public CustomApiResult<Boolean> checkPermission(@ApiParam("手机号") String phone) {
        logger.info("Checking permission for phone: {}", phone);
        if (EnvTypeHelper.isProductEnv()) {
            return CustomApiResult.fail("102",
                    ResManager.loadKDString("当前环境是生产环境，不允许登录。", "ProjectGuidPlugin_6", "bos-kingscript-console"));

        }
        boolean permission = DevPortalPermissionUtil.hasPermission("47150e89000000ac");
        if (permission) {
            return CustomApiResult.success(permission);
        }
        return CustomApiResult.fail("101",
                ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "ProjectGuidPlugin_5", "bos-kingscript-console"));

    }

    /**
     * Entry point for callers that already hold decoded scripts for possibly several apps; it runs
     * the same clear, group and dispatch path without Base64 decoding.
     */
    public void doPushScripts(Map<String, Map<String, String>> addScriptsByApp,
            Map<String, Map<String, String>> updateScriptsByApp,
            Map<String, List<String>> deleteScriptsByApp) {
        logger.info("Executing doPushScripts");
        processAndPushScripts(addScriptsByApp, updateScriptsByApp, deleteScriptsByApp, true);
    }

    /**
     * Target of the per-app dispatch: it performs inserts, updates and deletes in that order,
     * skipping null or empty categories. It does not touch scriptCache, which
     * processAndPushScripts clears.
     */
    public void doMsPushScripts(Map<String, Map<String, String>> addScriptsByApp,
            Map<String, Map<String, String>> updateScriptsByApp,
            Map<String, List<String>> deleteScriptsByApp) {
        logger.info("Executing micro-service push scripts");
        if (MapUtils.isNotEmpty(addScriptsByApp)) {
            scriptDBHelper.insert(addScriptsByApp);
        }
        if (MapUtils.isNotEmpty(updateScriptsByApp)) {
            scriptDBHelper.update(updateScriptsByApp);
        }
        if (MapUtils.isNotEmpty(deleteScriptsByApp)) {
            scriptDBHelper.delete(deleteScriptsByApp);
        }
    }

    /**
     * Null or empty input is returned as is, so a missing category stays null. Only inner keys and
     * values are decoded; the outer app-id keys are kept.
     */
    private Map<String, Map<String, String>> decodeBase64AppScriptsMap(Map<String, Map<String, String>> encodedAppScripts) {
        if (MapUtils.isEmpty(encodedAppScripts)) {
            return encodedAppScripts;
        }
        return encodedAppScripts.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().entrySet().stream()
                                .collect(Collectors.toMap(
                                        script -> convertToUnixPath(decodeBase64(script.getKey())),
                                        script -> decodeBase64(script.getValue())
                                ))
                ));
    }

    /**
     * Decodes each delete path and normalises separators; list order and duplicates are preserved.
     */
    private Map<String, List<String>> decodeBase64AppScriptsList(Map<String, List<String>> encodedAppScripts) {
        if (MapUtils.isEmpty(encodedAppScripts)) {
            return encodedAppScripts;
        }
        return encodedAppScripts.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> entry.getValue().stream()
                                .map(script -> convertToUnixPath(decodeBase64(script)))
                                .collect(Collectors.toList()))
                );
    }

    /**
     * Maps an app number to its id through AppReader; the push and compare paths rely on this for
     * cache and payload keys.
     */
    public String convertAppId (String appNumber) {
        return AppReader.getAppIdByNumber(appNumber);
    }

    public String convertAppNumber (String appId) {
        return AppReader.getAppNumberById(appId);
    }

    /**
     * Decodes standard Base64 and reads the bytes as UTF-8. Example: YS9iLmpz becomes a/b.js.
     */
    private String decodeBase64(String str) {
        byte[] decode = Base64.getDecoder().decode(str);
        return new String(decode, StandardCharsets.UTF_8);
    }

    /**
     * Replaces every backslash with a forward slash, e.g. src\a\b.js becomes src/a/b.js; null
     * passes through.
     */
    private String convertToUnixPath(String path) {
        if (path == null) {
            return null;
        }
        return path.replace("\\", "/");
    }

    /**
     * Per-app bucket of the three categories after decoding; a field stays null when that app has
     * no scripts of that category.
     */
    static class ScriptGroup {
        private Map<String, String> addScripts;
        private Map<String, String> updateScripts;
        private List<String> deleteScripts;

        /**
         * Merges the three per-app maps into one group per app id, creating a group the first time
         * an app is seen. Example: adds for A plus deletes for A and B give A with adds and
         * deletes and B with deletes only.
         */
        public static Map<String, ScriptGroup> groupScriptsByApp(
                Map<String, Map<String, String>> addScriptsByApp,
                Map<String, Map<String, String>> updateScriptsByApp,
                Map<String, List<String>> deleteScriptsByApp) {

            Map<String, ScriptGroup> result = new HashMap<>();

            if (addScriptsByApp != null) {
                for (Map.Entry<String, Map<String, String>> entry : addScriptsByApp.entrySet()) {
                    String appId = entry.getKey();
                    result.computeIfAbsent(appId, k -> new ScriptGroup())
                            .setAddScripts(entry.getValue());
                }
            }

            if (updateScriptsByApp != null) {
                for (Map.Entry<String, Map<String, String>> entry : updateScriptsByApp.entrySet()) {
                    String appId = entry.getKey();
                    result.computeIfAbsent(appId, k -> new ScriptGroup())
                            .setUpdateScripts(entry.getValue());
                }
            }

            if (deleteScriptsByApp != null) {
                for (Map.Entry<String, List<String>> entry : deleteScriptsByApp.entrySet()) {
                    String appId = entry.getKey();
                    result.computeIfAbsent(appId, k -> new ScriptGroup())
                            .setDeleteScripts(entry.getValue());
                }
            }

            return result;
        }

        public void setAddScripts(Map<String, String> addScripts) {
            this.addScripts = addScripts;
        }

        public void setUpdateScripts(Map<String, String> updateScripts) {
            this.updateScripts = updateScripts;
        }

        public void setDeleteScripts(List<String> deleteScripts) {
            this.deleteScripts = deleteScripts;
        }

        /**
         * The has methods treat null and empty alike, which decides whether a category is sent or
         * replaced by null in the dispatch.
         */
        public boolean hasAddScripts() {
            return MapUtils.isNotEmpty(addScripts);
        }

        public boolean hasUpdateScripts() {
            return MapUtils.isNotEmpty(updateScripts);
        }

        public boolean hasDeleteScripts() {
            return CollectionUtils.isNotEmpty(deleteScripts);
        }

        public Map<String, String> getAddScripts() {
            return addScripts;
        }

        public Map<String, String> getUpdateScripts() {
            return updateScripts;
        }

        public List<String> getDeleteScripts() {
            return deleteScripts;
        }
    }
}
