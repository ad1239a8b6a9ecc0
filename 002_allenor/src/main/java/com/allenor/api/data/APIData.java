/*
 * Serializable request for one API call. It carries the API path, caller fields, the data map that
 * scripts read, and separate session and cookie maps.
 */
package com.allenor.api.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description: 一次 API 调用的请求数据
 */
public class APIData implements Serializable {

    private String api;

    private String callID;

    private String caller;

    /**
     * Can be replaced through setData. session and cookie have no setters, so callers fill them
     * through the getters.
     */
    private Map data = new HashMap();

    /**
     * Defaults to 0. The authorised-call test passes 1.
     */
    private int isAuth;

    /**
     * Selects the session: Session keys its cached values as bubuID + "." + key.
     */
    private String bubuID;

    private HashMap session = new HashMap();

    private HashMap cookie = new HashMap();


    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public Map getData() {
        return data;
    }

    public void setData(Map data) {
        this.data = data;
    }

    public int getIsAuth() {
        return isAuth;
    }

    public void setIsAuth(int isAuth) {
        this.isAuth = isAuth;
    }

    public String getBubuID() {
        return bubuID;
    }

    public void setBubuID(String bubuID) {
        this.bubuID = bubuID;
    }

    public HashMap getSession() {
        return session;
    }

    public HashMap getCookie() {
        return cookie;
    }
}
