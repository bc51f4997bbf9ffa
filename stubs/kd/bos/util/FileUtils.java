// Stand-in of the platform API: file name helpers; cleanString returns the path as it is.
package kd.bos.util;

public class FileUtils {
    public static String cleanString(String path) {
        return path;
    }
}
