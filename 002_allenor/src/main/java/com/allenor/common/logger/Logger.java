/*
 * Prints to standard output only while ENV_BUBU.LOG_STATE is true, appending each extra argument
 * as fastjson text after one space.
 */
package com.allenor.common.logger;

import com.alibaba.fastjson.JSONObject;
import com.allenor.ENV_BUBU;

/**
 * @Description: 日志
 */
public class Logger {

    public static void println(String text, Object... objects) {
        if (!ENV_BUBU.LOG_STATE) {
            return;
        }
        StringBuilder line = new StringBuilder(text);
        for (Object object : objects) {
            line.append(" ").append(JSONObject.toJSONString(object));
        }
        System.out.println(line);
    }
}
