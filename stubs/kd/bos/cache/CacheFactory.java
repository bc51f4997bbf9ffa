// Stand-in of the platform API: the factory of the platform's caches.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() { return COMMON; }

    public TempFileCache getTempFileCache() { return new TempFileCache(); }
}
