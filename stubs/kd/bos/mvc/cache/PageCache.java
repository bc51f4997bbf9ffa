// Stand-in of the platform API: the cache of a page by its id, kept in this process.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final Map<String, String> values;

    public PageCache(String pageId) {
        values = PAGES.computeIfAbsent(pageId, id -> new ConcurrentHashMap<>());
    }

    @Override
    public String get(String key) { return values.get(key); }

    @Override
    public void put(String key, String value) { values.put(key, value); }
}
