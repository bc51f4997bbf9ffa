// Stand-in of the platform API: the version of each script path, kept in this process.
package kd.sdk.kingscript.lib.version;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScriptVersionManager {
    private static final Map<String, String> VERSIONS = new ConcurrentHashMap<>();

    public static void setVersion(String scriptPath, String version, String tenantId) {
        VERSIONS.put(scriptPath, version);
    }
}
