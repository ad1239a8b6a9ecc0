/*
 * Serializable reply for one API call. It holds code, msg, the result rows, the param and
 * extraData maps, paging figures, and returnJSONStr, the JSON text that callers parse.
 */
package com.allenor.api.data;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 一次 API 调用的返回数据
 */
public class ReturnData implements Serializable {

    private String code;

    private String msg;

    private String returnJSONStr;

    private String state;

    /**
     * One JSON object per result row, keyed by upper-case TABLE.COLUMN.
     */
    private List<JSONObject> data = new ArrayList<>();

    /**
     * param and extraData have no setters, so steps and scripts add entries through the getters.
     */
    private Map param = new HashMap();

    private Map extraData = new HashMap();

    /**
     * pageIndex, pageSize and querySize are set only together, through setPage. querySize is the
     * total count across all pages.
     */
    private int pageIndex;

    private int pageSize;

    private int querySize;


    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getReturnJSONStr() {
        return returnJSONStr;
    }

    public void setReturnJSONStr(String returnJSONStr) {
        this.returnJSONStr = returnJSONStr;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<JSONObject> getData() {
        return data;
    }

    public void setData(List<JSONObject> data) {
        this.data = data;
    }

    public Map getParam() {
        return param;
    }

    public Map getExtraData() {
        return extraData;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getQuerySize() {
        return querySize;
    }

    //分页
    public void setPage(int pageIndex, int pageSize, int querySize) {
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.querySize = querySize;
    }

    @Override
    public String toString() {
        // fastjson serialises every getter, returnJSONStr included, so the output nests any reply
        // text already set.
        return JSONObject.toJSONString(this);
    }
}
