// Stand-in of the platform API: the user of a session.
package kd.bos.session;

import java.util.Map;

public class SessionInfo {
    private final Map<String, String> attributes;

    SessionInfo(Map<String, String> attributes) { this.attributes = attributes; }

    public String getOrgId() { return attributes.get("orgId"); }

    public String getUid() { return attributes.get("uid"); }

    public String getUserId() { return attributes.get("userId"); }

    public String getUserType() { return attributes.get("userType"); }

    public String getUserName() { return attributes.get("userName"); }
}
