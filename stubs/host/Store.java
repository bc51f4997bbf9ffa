// Stand-in host: the platform's data, in memory: the tables (entity -> rows by pk), the sessions, the
// settings and the sent push messages, loaded from a JSON seed file (stubs/host-data.json).
package host;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;

public class Store {
    private static volatile Store current = new Store();

    private final Map<String, Map<String, DynamicObject>> tables = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> sessions = new LinkedHashMap<>();
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private final List<PushMessage> sent = new ArrayList<>();

    public static Store get() {
        return current;
    }

    /** Replaces the store by one holding the seed: {"settings": {}, "sessions": {}, "tables": {entity: [rows]}}. */
    @SuppressWarnings("unchecked")
    public static synchronized Store load(File seed) throws IOException {
        Map<String, Object> data = SerializationUtils.MAPPER.readValue(seed, Map.class);
        Store store = new Store();
        store.settings.putAll((Map<String, Object>) data.get("settings"));
        store.sessions.putAll((Map<String, Map<String, String>>) data.get("sessions"));
        Map<String, List<Map<String, Object>>> tables = (Map<String, List<Map<String, Object>>>) data.get("tables");
        tables.forEach((entity, rows) -> rows.forEach(row -> store.save(new DynamicObject(entity, row))));
        current = store;
        return store;
    }

    public synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : tables.getOrDefault(entity, Collections.emptyMap()).values()) {
            if (Arrays.stream(filters).allMatch(filter -> filter.test(row))) {
                rows.add(row.copy());
            }
        }
        return rows;
    }

    public synchronized void save(DynamicObject row) {
        tables.computeIfAbsent(row.getEntityName(), e -> new LinkedHashMap<>()).put(String.valueOf(row.getPkValue()), row.copy());
    }

    public synchronized void delete(String entity, Object pk) {
        tables.getOrDefault(entity, new LinkedHashMap<>()).remove(String.valueOf(pk));
    }

    public synchronized Map<String, String> getSession(String sessionId) {
        return sessions.getOrDefault(sessionId, Collections.emptyMap());
    }

    public synchronized Object getSetting(String key) {
        return settings.get(key);
    }

    public synchronized void setSetting(String key, Object value) {
        settings.put(key, value);
    }

    public synchronized void push(PushMessage message) {
        sent.add(message);
        System.out.println("push " + message.getTarget() + ": " + message.getContent());
    }

    public synchronized List<PushMessage> getSent() {
        return new ArrayList<>(sent);
    }
}
