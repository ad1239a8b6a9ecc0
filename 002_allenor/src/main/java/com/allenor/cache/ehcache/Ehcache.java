/*
 * Backs IFCache with one Ehcache cache per group name, taken from the process-wide CacheManager.
 */
package com.allenor.cache.ehcache;

import com.allenor.cache.IFCache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * @Description: Ehcache 缓存, 每个 group 一个 cache, timeout 为存活秒数 (0 不过期)
 */
public class Ehcache implements IFCache {

    private net.sf.ehcache.Cache cache;

    public Ehcache(String group, int timeout) {
        // CacheManager.create returns the singleton, so each instance with the same group shares
        // one cache. addCacheIfAbsent keeps the settings of the first instance created.
        CacheManager manager = CacheManager.create();
        // Arguments: at most 10000 in-memory elements, no overflow to disk, not eternal, a
        // time-to-live of timeout seconds, and a time-to-idle of 0.
        manager.addCacheIfAbsent(new net.sf.ehcache.Cache(group, 10000, false, false, timeout, 0));
        cache = manager.getCache(group);
    }

    public void set(String key, String value) {
        cache.put(new Element(key, value));
    }

    public String get(String key) {
        Element element = cache.get(key);
        return element == null ? null : (String) element.getObjectValue();
    }

    public void del(String key) {
        cache.remove(key);
    }

    public boolean containsKey(String key) {
        // Presence goes through get, so an expired element counts as absent.
        return cache.get(key) != null;
    }

    public void clear() {
        cache.removeAll();
    }
}
