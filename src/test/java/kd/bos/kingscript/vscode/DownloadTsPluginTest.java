/*
 * Checks the download form end to end. Opening it asks VS Code for its local tree; the tree VS
 * Code returns through sendVsCode is compared with the cloud scripts and shown with colours. The
 * tests then cover searching and filtering that tree and confirming a download that writes the
 * chosen files back to VS Code. Pushes to the session id go to VS Code, while pushes to the page
 * id carry form actions such as addNode.
 */
package kd.bos.kingscript.vscode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import host.FormView;
import host.HostTestSupport;
import host.Store;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.kingscript.openapi.development.ScriptService;
import kd.bos.kingscript.openapi.development.util.SHA256Hasher;
import kd.bos.openapi.common.result.CustomApiResult;
import org.junit.jupiter.api.Test;

class DownloadTsPluginTest extends HostTestSupport {
    private static final String SUBMIT = "sal01/order/submit.ts";
    private static final String AUDIT = "sal01/order/audit.ts";
    private static final String APPROVE = "pur01/approve.ts";

    @Test
    void openingTheFormAsksVsCodeForItsTreeData() throws Exception {
        // The session param is what PushContent.pushMessage uses to address VS Code.
        FormView view = FormView.open("ide_downloadts", Collections.singletonMap("session", "vs1"), "pc1");

        // The first push to the session is the tree request; its pageId lets VS Code route the
        // answer back to this form.
        JsonNode request = pushesTo("vs1").get(0);
        assertEquals("get_treedata", request.get("action").asText());
        assertEquals("updateKingscript", request.get("pushClass").asText());
        assertEquals(view.getPageId(), request.get("pageId").asText());
    }

    @Test
    void theFormDoesNotOpenWithoutTheViewPermission() throws Exception {
        // guest1 lacks the view permission, so opening is cancelled with a message and no request
        // is pushed.
        FormView view = FormView.open("ide_downloadts", Collections.singletonMap("session", "guest1"), "pc1");

        assertEquals("当前用户没有开发平台权限，请联系管理员。", view.getCancelMessage());
        assertTrue(pushesTo("guest1").isEmpty());
    }

    @Test
    void theTreeDataRendersTheComparedFilesInColour() throws Exception {
        // Creates a cloud-only script under a folder that has the same name as its parent folder.
        api("vs1", "kingscript/dev/push/scripts", "appId", "sal01",
                "addScripts", Collections.singletonMap(base64("sal01/order/order/deep.ts"), base64("deep")));
        FormView view = openWithTree();

        // Rendering the tree is the first push the page gets after VS Code answers.
        JsonNode tree = lastTree(pushesTo(view.getPageId()).get(0));
        Map<String, String> colours = new HashMap<>();
        // submit.ts has the same hash on both sides (grey), audit.ts differs (orange), and
        // approve.ts and deep.ts exist only in the cloud (green). sal01/local.ts exists only
        // locally and gets no node, since the map must match exactly.
        colours.put(SUBMIT, "#999999");
        colours.put(AUDIT, "#FF991C");
        colours.put(APPROVE, "#1BA854");
        colours.put("sal01/order/order/deep.ts", "#1BA854");
        assertEquals(colours, fileColours(tree));
        // App nodes show name(number) here.
        assertEquals(Arrays.asList("Sales(sal01)", "Purchase(pur01)"), appTexts(tree));
        // A folder node's id is the app pk id, '#', then the folder path, so order under sal01 is
        // 1001#order.
        assertEquals("1001#order", tree.at("/children/0/children/0/children/0/id").asText());
        // a folder inside a folder of the same name gets its own node
        assertTrue(tree.findValuesAsText("id").contains("1001#order/order"));
        // comparing for the tree leaves the cached compare of the app whole
        assertEquals(3, new ScriptService().compareScripts(0, "sal01", null).getData().size());
    }

    @Test
    void sendVsCodeAnswersUnknownPagesAndClasses() throws Exception {
        // An unknown pageId gives error 1002, a class that is not an IvsCodeListener gives 102,
        // and a class that cannot be found gives 001.
        assertEquals("1002", sendVsCode(message("nope", "updateKingscript")).getErrorCode());
        assertEquals("102", sendVsCode(message(null, "java.lang.String")).getErrorCode());
        assertEquals("001", sendVsCode(message(null, "no.such.Listener")).getErrorCode());

        // the page of another user's session is refused
        FormView view = FormView.open("ide_downloadts", Collections.singletonMap("session", "vs1"), "pc1");
        // The page exists but belongs to vs1's session, so guest1 gets 1002 and the page receives
        // nothing.
        assertEquals("1002", api("guest1", "sendVsCode", "content",
                SerializationUtils.toJsonString(message(view.getPageId(), "updateKingscript"))).getErrorCode());
        assertTrue(pushesTo(view.getPageId()).isEmpty());
    }

    @Test
    void aListenerClassAnswersAMessageWithoutAPage() throws Exception {
        // With no page, pushClass names a listener class that answers the message directly.
        Map<String, Object> content = message(null, Recorder.class.getName());
        content.put("propValue", Collections.singletonMap("line", 3));

        // doActionWithPage's default reply is "ok".
        assertEquals("ok", sendVsCode(content).getData());
        assertEquals(3, Recorder.received.getPropValue().get("line"));
    }

    public static class Recorder implements IvsCodeListener {
        /**
         * Static because the host creates its own listener instance from the class name, so the
         * test reads what it received from here.
         */
        static PushContent received;

        @Override
        public void doAction(PushContent pushContent) {
            received = pushContent;
        }
    }

    @Test
    void searchFiltersFileNamesOrWholeAppsByNameOrNumber() throws Exception {
        // with no tree cached yet, a search shows the error and stops
        FormView empty = FormView.open("ide_downloadts", Collections.singletonMap("session", "vs1"), "pc1");
        // No tree has been received yet, so the search can only report an error.
        empty.search("searchap", "sub");
        assertEquals("showErrMessage", last(empty.takeActions()).get("method").asText());

        FormView view = openWithTree();
        // Drains the actions from opening so that lastTree sees only what each later search
        // produces.
        view.takeActions();

        // "sub" matches only the file name submit.ts.
        view.search("searchap", "sub");
        assertEquals(Collections.singleton(SUBMIT), fileColours(lastTree(view)).keySet());
        // "pur01" matches an app number, so the whole app is kept with its script.
        view.search("searchap", "pur01");
        assertEquals(Collections.singleton(APPROVE), fileColours(lastTree(view)).keySet());
        // "Sales" matches an app name, so only that app remains.
        view.search("searchap", "Sales");
        assertEquals(Arrays.asList("Sales"), appTexts(lastTree(view)));
    }

    @Test
    void theUnmodifiedFilterAndTheNumbersApplyToTheShownTree() throws Exception {
        FormView view = openWithTree();
        // "t" matches every file name, so the later filters start from the full tree.
        view.search("searchap", "t");

        // Once this flag is set, submit.ts, the only unmodified file, leaves the tree.
        view.setValue("show_unmodified", true);
        assertEquals(new HashSet<>(Arrays.asList(AUDIT, APPROVE)), fileColours(lastTree(view)).keySet());
        view.setValue("shownum", true);
        assertEquals(Arrays.asList("Sales(sal01)", "Purchase(pur01)"), appTexts(lastTree(view)));

        // a search made while the filter is on keeps the unmodified files for when it is off
        view.search("searchap", "t");
        view.setValue("show_unmodified", false);
        assertTrue(fileColours(lastTree(view)).containsKey(SUBMIT));
    }

    @Test
    void confirmedDownloadPushesTheChosenFilesToVsCode() throws Exception {
        // Gives pur01 a script whose file name, audit.ts, equals one in sal01.
        api("vs1", "kingscript/dev/push/scripts", "appId", "pur01",
                "addScripts", Collections.singletonMap(base64("pur01/audit.ts"), base64("purchase audit")));
        FormView view = openWithTree();
        // The app node 1001 is selected as well but only script nodes are downloaded.
        view.select("treeviewap", Arrays.asList(AUDIT, APPROVE, "1001"));
        view.click("btnok");

        JsonNode confirm = last(view.takeActions());
        // The confirmation lists only the file names of the scripts that would change.
        assertEquals("下载会更改以下文件: \naudit.ts\napprove.ts\n是否继续？", confirm.at("/args/0").asText());
        view.confirm(MessageBoxResult.Yes);
        // Index 1, because index 0 is the tree request made on opening.
        JsonNode files = pushesTo("vs1").get(1).at("/propValue/files");
        assertEquals("write_file", pushesTo("vs1").get(1).get("action").asText());
        // Each file carries its path and the cloud text, not a hash.
        assertEquals(AUDIT, files.at("/0/filePath").asText());
        assertEquals("export function audit() {}", files.at("/0/content").asText());
        assertEquals("export function approve() {}", files.at("/1/content").asText());
        // the same-named file of the other app is not sent
        assertEquals(2, files.size());
    }

    @Test
    void downloadNeedsASelectionAYesAndThePermission() throws Exception {
        FormView view = openWithTree();
        // With nothing selected, confirming Yes still ends in the "please select" message.
        view.click("btnok");
        view.confirm(MessageBoxResult.Yes);
        assertEquals("请选择要下载的脚本！", last(view.takeActions()).at("/args/0").asText());

        view.select("treeviewap", Collections.singletonList(AUDIT));
        view.click("btnok");
        view.confirm(MessageBoxResult.Cancel);
        // Cancel sends nothing: only the tree request from opening was pushed.
        assertEquals(1, pushesTo("vs1").size());

        // Without the permission row the click itself is refused with an error notification.
        Store.get().delete("perm_userpermission", "p1");
        view.click("btnok");
        assertEquals("showErrorNotification", last(view.takeActions()).get("method").asText());
    }

    /** Opens the form and answers it as VS Code does: sal01 with submit.ts as stored, audit.ts changed
     * and a file only local; pur01 with no local files. */
    private static FormView openWithTree() throws Exception {
        FormView view = FormView.open("ide_downloadts", Collections.singletonMap("session", "vs1"), "pc1");
        // Locally submit.ts has the cloud text, audit.ts has different text, and local.ts has no
        // cloud copy.
        List<Map<String, Object>> sales = Arrays.asList(file(SUBMIT, "export function submit() {}"),
                file(AUDIT, "export function audit() { return 1; }"), file("sal01/local.ts", "local"));
        Map<String, Object> propValue = Collections.singletonMap("treeData",
                Arrays.asList(app("sal01", sales), app("pur01", new ArrayList<>())));
        Map<String, Object> content = message(view.getPageId(), "updateKingscript");
        content.put("propValue", propValue);
        // VS Code answers through sendVsCode with pushClass updateKingscript and the page id from
        // the request.
        assertEquals("ok", sendVsCode(content).getData());
        return view;
    }

    private static Map<String, Object> message(String pageId, String pushClass) {
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("pageId", pageId);
        content.put("pushClass", pushClass);
        // Every test message uses this action; a test changes only the page and class.
        content.put("action", "get_treedata");
        return content;
    }

    private static CustomApiResult<String> sendVsCode(Map<String, Object> content) throws Exception {
        // Always sent as session vs1, which owns the pages opened by these tests.
        return api("vs1", "sendVsCode", "content", SerializationUtils.toJsonString(content));
    }

    private static Map<String, Object> app(String number, List<Map<String, Object>> files) {
        Map<String, Object> app = new HashMap<>();
        app.put("number", number);
        app.put("files", files);
        return app;
    }

    private static Map<String, Object> file(String path, String text) {
        Map<String, Object> file = new HashMap<>();
        file.put("fileName", path.substring(path.lastIndexOf('/') + 1));
        file.put("filePath", path);
        // VS Code reports a hash of each local file, not its text.
        file.put("content", SHA256Hasher.hash(text));
        return file;
    }

    private static JsonNode last(List<Map<String, Object>> actions) {
        return SerializationUtils.MAPPER.valueToTree(actions.get(actions.size() - 1));
    }

    /** The tree that the last addNode action of these actions shows. */
    private static JsonNode lastTree(JsonNode actions) {
        JsonNode tree = null;
        for (JsonNode action : actions) {
            // Each redraw sends addNode with the tree as its first argument; later ones replace
            // earlier ones.
            if ("addNode".equals(action.get("method").asText())) {
                tree = action.at("/args/0");
            }
        }
        return tree;
    }

    private static JsonNode lastTree(FormView view) {
        return lastTree(SerializationUtils.MAPPER.valueToTree(view.takeActions()));
    }

    private static List<String> appTexts(JsonNode tree) {
        List<String> texts = new ArrayList<>();
        // The root's first child holds the app nodes, so their texts are read one level below it.
        tree.at("/children/0/children").forEach(app -> texts.add(app.get("text").asText()));
        return texts;
    }

    /** File node id to colour, for every file under the tree. */
    private static Map<String, String> fileColours(JsonNode node) {
        Map<String, String> colours = new HashMap<>();
        // Only file nodes have null children; folders and apps carry arrays, even empty ones.
        if (node.get("children").isNull()) {
            colours.put(node.get("id").asText(), node.get("color").asText());
        }
        node.get("children").forEach(child -> colours.putAll(fileColours(child)));
        return colours;
    }
}
