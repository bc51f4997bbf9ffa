// Stand-in of the platform API: session information from a session's attributes.
package kd.bos.session;

import java.util.Map;

public class SessionManager {
    public static SessionInfo getSessionInfo(Map<String, String> attributes) {
        return new SessionInfo(attributes);
    }
}
