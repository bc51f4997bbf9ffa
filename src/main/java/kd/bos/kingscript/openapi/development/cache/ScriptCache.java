package kd.bos.kingscript.openapi.development.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * 脚本比对缓存, 按应用主键缓存 脚本路径-内容摘要
 */
public class ScriptCache {

    /**
     * Shared by every instance, so a push through any ScriptService clears what every caller reads.
     */
    private static final Map<String, Map<String, String>> TYPES = new ConcurrentHashMap<>();

    public static ScriptCache create() {
        return new ScriptCache();
    }

    /**
     * The cached map of the app, loaded once. Each caller gets its own copy: DownloadTsPlugin removes
     * the paths it has compared from the map it gets.
     */
    public Map<String, String> getType(String appPkId, Function<String, Map<String, String>> loader) {
        return new HashMap<>(TYPES.computeIfAbsent(appPkId, loader));
    }

    public void clearType(String appPkId) {
        TYPES.remove(appPkId);
    }
}
