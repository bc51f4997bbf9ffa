/*
 * Checks the script OpenAPI: pushing with base64 paths and contents, searching, hash comparison,
 * the app tree, the login permission check, the BOS service entry point and the per-app path
 * cache. Every test runs on the seed, in which sal01 (pk 1001) holds submit.ts and audit.ts and
 * pur01 (pk 1002) holds approve.ts, and checks the store through the same API.
 */
package kd.bos.kingscript.openapi.development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.HostTestSupport;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kingscript.openapi.development.helper.ScriptDBHelper;
import kd.bos.kingscript.openapi.development.model.SimpleScriptTreeNode;
import kd.bos.kingscript.openapi.development.util.SHA256Hasher;
import kd.bos.mvc.cache.PageCache;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import org.junit.jupiter.api.Test;

class ScriptServiceTest extends HostTestSupport {
    private static final String SUBMIT = "sal01/order/submit.ts";
    private static final String AUDIT = "sal01/order/audit.ts";

    @Test
    void pushScriptsDecodesAndAddsUpdatesDeletes() throws Exception {
        // Taken before the push, so the saved modify date can be shown not to be older than this
        // call.
        Date start = new Date();
        // Keys and values are base64 of UTF-8 text. One call can add, update and delete, each list
        // keyed by path.
        CustomApiResult<Boolean> result = api("vs1", "kingscript/dev/push/scripts", "appId", "sal01",
                "addScripts", Collections.singletonMap(base64("sal01\\order\\ship.ts"), base64("ship 发货")),
                "updateScripts", Collections.singletonMap(base64(SUBMIT), base64("submit v2")),
                "deleteScripts", Collections.singletonList(base64(AUDIT)));

        assertTrue(result.getData());
        Map<String, String> expected = new HashMap<>();
        // The backslash path sal01\order\ship.ts is stored with '/' separators, and the Chinese
        // text survives the UTF-8 decoding.
        expected.put("sal01/order/ship.ts", "ship 发货");
        expected.put(SUBMIT, "submit v2");
        // audit.ts is gone and the update replaced submit.ts's text, so only these two remain.
        assertEquals(expected, scriptsOf("sal01"));
        // the update moves the modify date, from which the script's version is set
        Date modified = Store.get().query("ide_pluginscript", new QFilter("id", "=", "s1").toArray()).get(0).getDate("modifydate");
        assertTrue(modified != null && !modified.before(start));
    }

    @Test
    void addingAnExistingPathIsRefusedAndWritesNothing() throws Exception {
        // The batch holds one path that exists and one that is new.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> api("vs1",
                "kingscript/dev/push/scripts", "appId", "sal01", "addScripts", mapOf(base64(SUBMIT), base64("again"),
                        base64("sal01/new.ts"), base64("new"))));

        assertTrue(e.getCause().getMessage().startsWith("Data with the same script path already exists"));
        // Still the two seed scripts: sal01/new.ts was not added either, so the refusal happens
        // before anything is written.
        assertEquals(2, scriptsOf("sal01").size());
    }

    @Test
    void pushScriptArrMergesTheMapsLaterWins() throws Exception {
        // The scriptarr route takes lists of maps. They are merged in list order, so the second
        // value for pur01/a.ts, a2, replaces a1.
        api("vs1", "kingscript/dev/push/scriptarr", "appId", "pur01",
                "addScripts", Arrays.asList(mapOf(base64("pur01/a.ts"), base64("a1")), mapOf(base64("pur01/a.ts"), base64("a2"))),
                "updateScripts", Collections.singletonList(mapOf(base64("pur01/approve.ts"), base64("approve v2"))));

        assertEquals("a2", scriptsOf("pur01").get("pur01/a.ts"));
        assertEquals("approve v2", scriptsOf("pur01").get("pur01/approve.ts"));
    }

    @Test
    void pushScriptInsertsNewPathsAndUpdatesExistingOnes() throws Exception {
        // The push/script route upserts: a new path is inserted, a known path is overwritten.
        api("vs1", "kingscript/dev/push/script", "appId", "sal01",
                "scripts", mapOf(base64("sal01\\new.ts"), base64("new"), base64(SUBMIT), base64("submit v2")));

        Map<String, String> scripts = scriptsOf("sal01");
        assertEquals("new", scripts.get("sal01/new.ts"));
        assertEquals("submit v2", scripts.get(SUBMIT));
        // Two seed scripts plus new.ts gives 3; submit.ts was updated in place, not duplicated.
        assertEquals(3, scripts.size());
    }

    @Test
    void pushScriptWithoutScriptsSucceedsAndWritesNothing() throws Exception {
        // With no scripts field the route still answers true.
        assertTrue(HostTestSupport.<Boolean>api("vs1", "kingscript/dev/push/script", "appId", "sal01").getData());
        assertEquals(2, scriptsOf("sal01").size());
    }

    @Test
    void searchScriptsGivesTheContentsOfTheAppOnly() throws Exception {
        assertEquals(Collections.singletonMap("pur01/approve.ts", "export function approve() {}"), scriptsOf("pur01"));
        // An unknown app number gives an empty map, not an error.
        assertTrue(scriptsOf("nope").isEmpty());
    }

    @Test
    void compareScriptsHashesByAppOrByPath() throws Exception {
        // type 0 hashes every script of the app given by appId.
        CustomApiResult<Map<String, String>> byApp = api("vs1", "kingscript/dev/compare/scripts", "type", 0, "appId", "sal01");
        // type 1 hashes only the listed paths and needs no appId.
        CustomApiResult<Map<String, String>> byPath = api("vs1", "kingscript/dev/compare/scripts", "type", 1,
                "scripts", Collections.singletonList(AUDIT));

        // The value is the hash of the stored text, the same digest VS Code computes locally.
        assertEquals(SHA256Hasher.hash("export function submit() {}"), byApp.getData().get(SUBMIT));
        assertEquals(2, byApp.getData().size());
        assertEquals(Collections.singletonMap(AUDIT, SHA256Hasher.hash("export function audit() {}")), byPath.getData());
    }

    @Test
    void compareScriptsRejectsAnUnknownAppAndType() throws Exception {
        CustomApiResult<?> unknownApp = api("vs1", "kingscript/dev/compare/scripts", "type", 0, "appId", "nope");
        CustomApiResult<?> badType = api("vs1", "kingscript/dev/compare/scripts", "type", 2, "appId", "sal01");

        // An unknown app fails with error code "-1", while a bad type is reported by message.
        assertEquals("-1", unknownApp.getErrorCode());
        assertEquals("The parameter 'type' is invalid.", badType.getMessage());
    }

    @Test
    void aPushClearsTheCachedCompareOfItsApp() throws Exception {
        // Fills the shared compare cache for sal01 with the seed hashes.
        api("vs1", "kingscript/dev/compare/scripts", "type", 0, "appId", "sal01");
        api("vs1", "kingscript/dev/push/scripts", "appId", "sal01",
                "updateScripts", Collections.singletonMap(base64(SUBMIT), base64("submit v2")));

        // Called directly and not through the route, with null scripts for type 0; it must see the
        // hash of the new text, not the cached one.
        CustomApiResult<Map<String, String>> after = new ScriptService().compareScripts(0, "sal01", null);
        assertEquals(SHA256Hasher.hash("submit v2"), after.getData().get(SUBMIT));
    }

    @Test
    void searchTreeListsFollowedAppsOrAllWithTheirScripts() throws Exception {
        // Without followAppIds every app that has scripts is listed: the result is the app level,
        // here 2 apps.
        CustomApiResult<List<SimpleScriptTreeNode>> all = api("vs1", "kingscript/dev/search/tree");
        CustomApiResult<List<SimpleScriptTreeNode>> followed = api("vs1", "kingscript/dev/search/tree",
                "followAppIds", Collections.singletonList("pur01"));

        assertEquals(2, all.getData().size());
        SimpleScriptTreeNode purchase = followed.getData().get(0);
        assertEquals(1, followed.getData().size());
        // The app node shows the app name, while its id is the app number used in followAppIds.
        assertEquals("Purchase", purchase.getText());
        // A script node's id is the full path and its text is only the file name.
        assertEquals("pur01/approve.ts", purchase.getChildren().get(0).getId());
        assertEquals("approve.ts", purchase.getChildren().get(0).getText());
    }

    @Test
    void checkPermissionNeedsTheViewPermissionAndATestEnvironment() throws Exception {
        // vs1 holds the view permission in the seed and guest1 does not, which gives error code
        // 101.
        assertTrue(HostTestSupport.<Boolean>api("vs1", "kingscript/dev/login/checkPermission").getData());
        assertEquals("101", api("guest1", "kingscript/dev/login/checkPermission").getErrorCode());

        // Even a permitted user gets 102 once the productEnv setting is on, since scripts may only
        // be edited outside production.
        Store.get().setSetting("productEnv", true);
        assertEquals("102", api("vs1", "kingscript/dev/login/checkPermission").getErrorCode());
    }

    @Test
    void doPushScriptsTakesDecodedScriptsByAppPkId() throws Exception {
        // invokeBOSService runs outside any request, so a context with a user id is bound to the
        // thread first.
        RequestContext ctx = RequestContext.create(true);
        ctx.setUserId("10001");
        RequestContextThreadBinder.bind(ctx);
        // Unlike the routes, this entry takes plain text keyed by app pk id "1001", not base64
        // keyed by app number; the null argument means no updates.
        DispatchServiceHelper.invokeBOSService("sal01", "ScriptService", "doPushScripts",
                Collections.singletonMap("1001", Collections.singletonMap("sal01/plain.ts", "plain")),
                null, Collections.singletonMap("1001", Collections.singletonList(AUDIT)));

        Map<String, String> scripts = scriptsOf("sal01");
        assertEquals("plain", scripts.get("sal01/plain.ts"));
        assertFalse(scripts.containsKey(AUDIT));
    }

    @Test
    void scriptPathsPerAppAreNewestFirstAndReadFromThePageCache() {
        PageCache pageCache = new PageCache("page-paths");
        // The first load fills the page cache with paths grouped by bizappid.
        Map<String, List<String>> first = ScriptDBHelper.loadScriptPathByBizAppIdFromCache(pageCache);
        Map<String, Object> row = new HashMap<>();
        row.put("id", "s9");
        row.put("enginetype", "1");
        row.put("bizappid", "1002");
        row.put("classname", "pur01/late.ts");
        // A row saved after the first load must not appear in the second one.
        Store.get().save(new DynamicObject("ide_pluginscript", row));

        // Within an app the paths come newest first, so audit.ts precedes submit.ts.
        assertEquals(Arrays.asList(AUDIT, SUBMIT), first.get("1001"));
        // Equal to the first load despite the new row for 1002, which shows the second call was
        // served from the page cache.
        assertEquals(first, ScriptDBHelper.loadScriptPathByBizAppIdFromCache(pageCache));
    }

    private static Map<String, String> mapOf(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        // Takes keys and values in turns, like HostTestSupport.api.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
