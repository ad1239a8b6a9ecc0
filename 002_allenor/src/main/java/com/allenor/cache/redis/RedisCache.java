/*
 * Implements the IFCache operations on a Redis server, opening a new Jedis connection for every
 * call and closing it with try-with-resources when the call returns, so no connection or state is
 * kept between calls.
 */
package com.allenor.cache.redis;

import com.allenor.cache.IFCache;
import redis.clients.jedis.Jedis;

/**
 * @Description: Redis 缓存 (localhost:6379)
 */
public class RedisCache implements IFCache {

    private Jedis jedis() {
        return new Jedis("localhost", 6379);
    }

    public void set(String key, String value) {
        try (Jedis jedis = jedis()) {
            jedis.set(key, value);
        }
    }

    public String get(String key) {
        try (Jedis jedis = jedis()) {
            return jedis.get(key);
        }
    }

    public void del(String key) {
        try (Jedis jedis = jedis()) {
            jedis.del(key);
        }
    }

    public boolean containsKey(String key) {
        try (Jedis jedis = jedis()) {
            return jedis.exists(key);
        }
    }

    public void clear() {
        try (Jedis jedis = jedis()) {
            // flushDB empties the whole selected Redis database, not only the keys written through
            // this class.
            jedis.flushDB();
        }
    }
}
