// Stand-in of the platform API: the access to a session's attributes.
package kd.bos.session;

public class SessionDAOFactory {
    public static SessionDAO getSessionDAO(String sessionId) {
        return new SessionDAO(sessionId);
    }
}
