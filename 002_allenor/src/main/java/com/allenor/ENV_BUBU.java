/*
 * Shared settings read across the program: fixed names such as SERVICE_DB, which ConnectionHelper
 * uses to query pool settings, switches, and 1/0 on-off codes for three service states.
 */
package com.allenor;

public class ENV_BUBU {


    public static final String COMMAND_PACKAGE = "com.bubu";   //动态反射找 class 包名

    public static final String SERVICE_DB = "bubu";   //服务数据库名

    /**
     * This field and the two switches below are non-final, so a change at run time is seen by
     * every reader.
     */
    public static String API_DOMAIN = "api://localhost:8080/ape/api";          //本地服务 Domain

    public static boolean LOG_STATE = true;                                   //日志开关

    public static boolean EASY_CACHE = true;                                  //查询缓存开关


    public static final int API_CENTER_STATE_ON = 1;            // API 中心
    public static final int API_CENTER_STATE_OFF = 0;


    public static final int BASIC_SERVICE_STATE_ON = 1;            // 基础服务 Service
    public static final int BASIC_SERVICE_STATE_OFF = 0;


    public static final int AOP_CENTER_STATE_ON = 1;            //  AOP
    public static final int AOP_CENTER_STATE_OFF = 0;

}
