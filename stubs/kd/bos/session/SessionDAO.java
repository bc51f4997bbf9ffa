// Stand-in of the platform API: the attributes of one session, from host.Store.
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

import host.Store;

public class SessionDAO {
    private final String sessionId;

    SessionDAO(String sessionId) { this.sessionId = sessionId; }

    public Map<String, String> getAttributesAsMap(String[] names) {
        Map<String, String> session = Store.get().getSession(sessionId);
        Map<String, String> attributes = new HashMap<>();
        for (String name : names) {
            if (session.containsKey(name)) {
                attributes.put(name, session.get(name));
            }
        }
        return attributes;
    }
}
