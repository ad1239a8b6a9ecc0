/*
 * Builds a response JSON string: callers take a fresh instance, set a numeric code, a data list
 * and extra key/value pairs, then json() writes the three fields under code, data and extraData.
 * error() is a separate static shortcut that gives only code 4000 and msg.
 */
package com.allenor.common.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Description: 返回 JSON 构建
 */
public class JsonResultUtil {

    private int code;

    private List data = new ArrayList();

    private JSONObject extraData = new JSONObject();

    public static JsonResultUtil instance() {
        return new JsonResultUtil();
    }

    public JsonResultUtil addCode(int code) {
        this.code = code;
        return this;
    }

    public void setData(List data) {
        this.data = data;
    }

    public void setExtraData(Map extraData) {
        // Replaces rather than merges, so entries added earlier by putExtraData are dropped.
        this.extraData = new JSONObject();
        this.extraData.putAll(extraData);
    }

    public void putExtraData(String key, Object value) {
        extraData.put(key, value);
    }

    public String json() {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("data", data);
        json.put("extraData", extraData);
        return json.toJSONString();
    }

    public static String error(String msg) {
        JSONObject json = new JSONObject();
        json.put("code", 4000);
        json.put("msg", msg);
        return json.toJSONString();
    }
}
