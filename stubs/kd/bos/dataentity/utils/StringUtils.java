// Stand-in of the platform API: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(String value) {
        return org.apache.commons.lang3.StringUtils.isBlank(value);
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }
}
