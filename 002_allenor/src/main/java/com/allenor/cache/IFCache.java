/*
 * Minimal string cache operations: set, get, delete, presence check and clear.
 */
package com.allenor.cache;

/**
 * @Description: 缓存接口
 */
public interface IFCache {

    public void set(String key, String value);

    public String get(String key);

    public void del(String key);

    public boolean containsKey(String key);

    public void clear();
}
