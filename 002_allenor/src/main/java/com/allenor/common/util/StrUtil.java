/*
 * Static string helpers for blank checks, numeric checks, defaults, literal replacement and
 * joining.
 */
package com.allenor.common.util;

import java.util.Collection;

/**
 * @Description: 字符串工具
 */
public class StrUtil {

    // null、空白，以及 ConfigVarUtil.getValueFromVar 拼出的 "null" 都算空
    public static boolean isNull(String value) {
        return value == null || value.trim().equals("") || value.trim().equals("null");
    }

    public static boolean isNotNull(String value) {
        return !isNull(value);
    }

    public static boolean isNumber(String value) {
        // After trimming, accepts an optional minus sign, digits and an optional fractional part,
        // so "-12.5" passes while "1e3", ".5" and "+1" do not.
        return value != null && value.trim().matches("-?\\d+(\\.\\d+)?");
    }

    public static String getNotNullStringValue(String value, String defaultValue) {
        return isNull(value) ? defaultValue : value;
    }

    // 按原文替换，不按正则
    public static String replaceAll(String src, String find, String replace) {
        return src.replace(find, replace);
    }

    public static String strCollToStr(Collection collection, String separator) {
        StringBuilder str = new StringBuilder();
        for (Object object : collection) {
            // The separator goes before every element except the first, so [a,b,c] with "," gives
            // "a,b,c", and an empty collection gives "".
            if (str.length() > 0) {
                str.append(separator);
            }
            str.append(object);
        }
        return str.toString();
    }
}
