package com.allenor.session;

import com.allenor.cache.Cache;

/**
 * @Description: 会话, 同一 bubuID 的值存于 Cache("session"), 供脚本 $SESSION 读写
 */
public class Session {

    private String bubuID;

    public Session(String bubuID) {
        this.bubuID = bubuID;
    }

    public String get(String key) {
        return new Cache("session").get(bubuID + "." + key);
    }

    public void set(String key, String value) {
        new Cache("session").set(bubuID + "." + key, value);
    }
}
