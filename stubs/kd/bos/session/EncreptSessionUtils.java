// Stand-in of the platform API: no session encryption here, the url is returned as it is.
package kd.bos.session;

public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        return url;
    }
}
