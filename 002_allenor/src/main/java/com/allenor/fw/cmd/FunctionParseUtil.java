/*
 * Replaces {@ID} and {@NOW} markers regardless of case; each {@ID} gets its own new ID, while
 * every {@NOW} in one call gets the same timestamp.
 */
package com.allenor.fw.cmd;

import com.allenor.common.util.IDUitl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Description: 函数占位符替换: {@ID} 新 ID, {@NOW} 当前时间 (不分大小写)
 */
public class FunctionParseUtil {

    public static String parse(String value) {
        if (value == null) {
            return null;
        }
        Matcher mat = Pattern.compile("(?i)\\{@ID\\}").matcher(value);
        StringBuffer sb = new StringBuffer();
        while (mat.find()) {
            // IDs are hex only, so appendReplacement finds no $ or backslash in them to treat as
            // group references.
            mat.appendReplacement(sb, IDUitl.getID());
        }
        mat.appendTail(sb);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        return sb.toString().replaceAll("(?i)\\{@NOW\\}", now);
    }
}
