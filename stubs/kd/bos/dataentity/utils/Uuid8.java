// Stand-in of the platform API: short unique ids.
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid8 {
    public static String generateShortUuid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
