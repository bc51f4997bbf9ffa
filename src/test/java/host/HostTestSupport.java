/*
 * Joins each test to an in-process host. The seed store is reloaded before every test, OpenAPI
 * routes are called under a named session, and pushed messages are read back as JSON.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kingscript.openapi.development.cache.ScriptCache;
import kd.bos.openapi.common.result.CustomApiResult;
import org.junit.jupiter.api.BeforeEach;

/**
 * The host as the tests join it: the seed store, OpenAPI calls through the host front, sent pushes.
 */
public abstract class HostTestSupport {

    @BeforeEach
    void loadSeed() throws IOException {
        // Each test starts from the same seed data, so writes made by one test do not leak into
        // the next.
        Store.load(new File("stubs/host-data.json"));
        // ScriptCache is a static map that outlives a test, so the cached compare for app pk ids
        // 1001 and 1002 (sal01 and pur01 in the seed) would otherwise keep hashes of content that
        // the reload has replaced.
        ScriptCache.create().clearType("1001");
        ScriptCache.create().clearType("1002");
    }

    /** Calls /kapi/route for the session, with a JSON body of the name-value pairs. */
    @SuppressWarnings("unchecked")
    protected static <T> CustomApiResult<T> api(String session, String route, Object... fields) throws Exception {
        // Insertion order is kept so the JSON body lists the fields in the order the caller gave
        // them.
        Map<String, Object> body = new LinkedHashMap<>();
        // fields alternates name and value; an odd count makes fields[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            body.put((String) fields[i], fields[i + 1]);
        }
        // The result type is not checked here; a wrong T only fails when the caller reads getData.
        return (CustomApiResult<T>) HostServer.dispatch("/kapi/" + route, SerializationUtils.toJsonString(body), session);
    }

    protected static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    protected static Map<String, String> scriptsOf(String appNumber) throws Exception {
        // Reads as session vs1, which the seed grants the view permission.
        return HostTestSupport.<Map<String, String>>api("vs1", "kingscript/dev/search/scripts", "appId", appNumber).getData();
    }

    /** The contents pushed to this target so far, as JSON. */
    protected static List<JsonNode> pushesTo(String target) throws IOException {
        List<JsonNode> contents = new ArrayList<>();
        for (PushMessage message : Store.get().getSent()) {
            // Messages for other sessions or pages are skipped, so a test sees only what was
            // pushed to its own target.
            if (target.equals(message.getTarget())) {
                contents.add(SerializationUtils.MAPPER.readTree(message.getContent()));
            }
        }
        return contents;
    }
}
