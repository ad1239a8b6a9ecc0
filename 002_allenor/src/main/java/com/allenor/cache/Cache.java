/*
 * Wraps a cache backend chosen in the constructor and echoes each set, get, delete, containsKey
 * and clear to standard error. The backend comes from a type string fixed in the constructor, and
 * with its value "ehcache", instances get an Ehcache built from group and timeout. Reads and
 * checks are logged after the backend answers, so the logged value is the one returned.
 */
package com.allenor.cache;

import com.allenor.cache.ehcache.Ehcache;
import com.allenor.cache.redis.RedisCache;

/**
 * @Description: 缓存(redis/ehcache)
 */

public class Cache {

    /**
     * Backend that every operation delegates to.
     */
    IFCache ifCache;
    /**
     * Group name passed to Ehcache and printed by clear.
     */
    String group;

    public Cache(String group) {
        // The timeout of 0 is passed through as is; its meaning is up to the backend.
        this(group, 0);
    }

    public Cache(String group, int timeout) {
        this.group = group;
        String BUBU_CACHE_TYPE="ehcache";
        if (BUBU_CACHE_TYPE.equalsIgnoreCase("redis")) {
            ifCache = new RedisCache();
        } else {
            // Ehcache receives group and timeout, while RedisCache is built with neither.
            ifCache = new Ehcache(group, timeout);
        }
    }
    /**
     * 缓存操作
     *
     * @param key
     * @param value
     */
    public void set(String key, String value) {
        // Key and value are logged before storing, so full cached values appear in stderr output.
        System.err.println("-------------------------------");
        System.err.println("缓存 set K【 " + key + " 】");
        System.err.println("缓存 set V【 " + value + " 】");
        System.err.println("-------------------------------");
        ifCache.set(key, value);
    }

    public String get(String key) {
        String value = ifCache.get(key);
        System.err.println("-------------------------------");
        System.err.println("缓存 get K【 " + key + " 】");
        System.err.println("缓存 get V【 " + value + " 】");
        System.err.println("-------------------------------");
        return value;
    }

    public void del(String key) {
        System.err.println("-------------------------------");
        System.err.println("缓存 delete K【 " + key + " 】");
        System.err.println("-------------------------------");
        ifCache.del(key);
    }

    public boolean containsKey(String key) {
        boolean isContains = ifCache.containsKey(key);
        System.err.println("-------------------------------");
        System.err.println("缓存 containsKey K【 " + key + " 】");
        System.err.println("缓存 containsKey 【 " + isContains + " 】");
        System.err.println("-------------------------------");
        return isContains;
    }

    public void clear() {
        System.err.println("-------------------------------");
        System.err.println("缓存 clear 【 " + group + " 】");
        System.err.println("-------------------------------");
        // Whether only this group is emptied depends on the backend.
        ifCache.clear();
    }
}
