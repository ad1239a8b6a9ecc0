/*
 * Builds the JSON response for a configured API command and resolves "{$...}" placeholders against
 * the data, session and cookie maps of an APIData. getReturnJSON merges the result parameters with
 * the command's "return.param" entries, which it runs through parseVar. It then trims each row's
 * fields by the "row_column" show list and then by the "row_column_filter" list, and adds state
 * and paging. A variable picks its map by prefix: "$SESSION." or "$COOKIE.", with anything else
 * going to the data map. Its key is upper-cased with the prefix stripped, so put and
 * getValueFromVar address the same entries.
 */
package com.allenor.fw.cmd;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.common.util.JsonResultUtil;
import com.allenor.common.util.StrUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigVarUtil {
    APIData apiData;
    ReturnData returnData;
    /**
     * Holds the command configuration. getReturnJSON reads its "return" object and also needs
     * returnData, so an instance made with the one-argument constructor is only usable for the
     * variable methods.
     */
    JSONObject commandJsonObject;

    public ConfigVarUtil(APIData apiData) {
        this.apiData = apiData;
    }

    public ConfigVarUtil(APIData apiData, ReturnData returnData, JSONObject commandJsonObject) {
        this.apiData = apiData;
        this.returnData = returnData;
        this.commandJsonObject = commandJsonObject;
    }


    //  配置返回结果
    public String getReturnJSON() {
        JsonResultUtil returnJson = JsonResultUtil.instance().addCode(0);

        //    step 1 设置公共返回数据
        JSONObject returnJSONObject = new JSONObject(returnData.getParam());
        // Configured values are strings expanded by parseVar, and they overwrite same-named keys
        // copied from returnData.getParam().
        JSONObject paramJsonObject = commandJsonObject.getJSONObject("return").getJSONObject("param");
        Iterator dataIt = paramJsonObject.keySet().iterator();
        while (dataIt.hasNext()) {
            String dataFiled = dataIt.next().toString();
            String dataValue = parseVar(paramJsonObject.getString(dataFiled));
            returnJSONObject.put(dataFiled, dataValue);

        }

        //  step 2 设置列过滤
        List rosJSONObjectList = returnData.getData();
        JSONArray rowColumnJsonArray = commandJsonObject.getJSONObject("return").getJSONArray("row_column");
        // The show list runs first and the filter list runs on its output, so a field survives
        // only if it is shown and not filtered.
        rosJSONObjectList = filterJSONKey(rosJSONObjectList, rowColumnJsonArray, "show");

        JSONArray rowColumnFilterJsonArray = commandJsonObject.getJSONObject("return").getJSONArray("row_column_filter");
        rosJSONObjectList = filterJSONKey(rosJSONObjectList, rowColumnFilterJsonArray, "filter");

        returnJson.setData(rosJSONObjectList);
        returnJson.setExtraData(returnData.getExtraData());
        returnJson.putExtraData("param", returnJSONObject);
        returnJson.putExtraData("state", returnData.getState());

        // A page size of zero means no paging, so the "page" block is left out entirely.
        if (returnData.getPageSize() != 0) {
            JSONObject page = new JSONObject();
            //用于分页
            page.put("pageSize", returnData.getPageSize());
            page.put("pageIndex", returnData.getPageIndex());
            page.put("querySize", returnData.getQuerySize());
            returnJson.putExtraData("page", page);
        }

        return returnJson.json();
    }

    /**
     * Same envelope as getReturnJSON but with no command config: no parameter merge and no column
     * filtering, and the rows are returned as they are.
     */
    public String getReturnJSONWithOutConfig() {
        JsonResultUtil returnJson = JsonResultUtil.instance().addCode(0);

        //    step 1 设置公共返回数据
        List rosJSONObjectList = returnData.getData();
        returnJson.setData(rosJSONObjectList);
        returnJson.setExtraData(returnData.getExtraData());
        returnJson.putExtraData("state", returnData.getState());

        if (returnData.getPageSize() != 0) {
            JSONObject page = new JSONObject();
            //用于分页
            page.put("pageSize", returnData.getPageSize());
            page.put("pageIndex", returnData.getPageIndex());
            page.put("querySize", returnData.getQuerySize());
            returnJson.putExtraData("page", page);
        }

        return returnJson.json();
    }

    //    过滤和显示字段
    private List<JSONObject> filterJSONKey(List<JSONObject> jsonObjectList, JSONArray filterJsonArray, String filterType) {
        //如果是show过滤，并且过滤又全部默认是全部 可以返回
        if (filterType.equalsIgnoreCase("show") && filterJsonArray.contains("*")) {
            return jsonObjectList;
        }

        //如果是filter过滤，没设置过滤字段，也返回全部
        if (filterType.equalsIgnoreCase("filter") && filterJsonArray.size() == 0) {
            return jsonObjectList;
        }

        // Rows are changed in place, so the caller's list and its JSONObjects lose the removed
        // keys.
        for (int rowIndex = 0; rowIndex < jsonObjectList.size(); rowIndex++) {
            JSONObject rowJSONObject = jsonObjectList.get(rowIndex);
            Iterator rowJSONObjectIt = rowJSONObject.keySet().iterator();
            // Keys are collected first and removed after the key iteration ends, because removing
            // from the keySet while iterating it would break the iterator.
            Set<String> list = new HashSet<>();
            while (rowJSONObjectIt.hasNext()) {
                String dataFiled = rowJSONObjectIt.next().toString();
                boolean matched = false;
                for (int i = 0; i < filterJsonArray.size(); i++) {
                    String json = filterJsonArray.get(i).toString();
                    int index = json.indexOf("*");
                    // Only a "*" after at least one character makes a prefix pattern. "*" at
                    // position 0 falls to the exact case-insensitive compare, although a lone "*"
                    // in show mode has already returned early.
                    if (index > 0) {
                        // The field is compared in all-upper and all-lower form, so only
                        // single-case prefixes match. For example, "ab*" matches "Abc" via "abc",
                        // but "Ab*" matches neither "ABC" nor "abc".
                        if (dataFiled.trim().toUpperCase().startsWith(json.substring(0, index)) || dataFiled.trim().toLowerCase().startsWith(json.substring(0, index))) {
                            matched = true;
                        }
                    } else {
                        if (json.equalsIgnoreCase(dataFiled)) {
                            matched = true;
                        }
                    }

                }
                // In "show" mode, a field that matches no entry is removed; in "filter" mode, one that matches an entry.
                if (matched == filterType.equalsIgnoreCase("filter")) {
                    list.add(dataFiled);
                }
            }
            for (String i : list) {
                rowJSONObject.remove(i);
            }
            jsonObjectList.set(rowIndex, rowJSONObject);
        }

        return jsonObjectList;
    }


    //    对参数进行替换工作
    public String parseVar(String varString) {
        // Placeholders are substituted first, then the result goes to FunctionParseUtil.parse, so
        // functions see the substituted text.
        String value = replaceVar(varString);
        value = FunctionParseUtil.parse(value);
        return value;
    }

    private String replaceVar(String varString) {
        String value = varString;
        // Non-greedy, so "{$DATA.ID}-{$DATA.NO}" yields two matches. Each whole match is
        // "{$DATA.ID}" and is stripped to "$DATA.ID" for lookup.
        Pattern pat = Pattern.compile("\\{\\$(.*?)\\}");
        Matcher mat = pat.matcher(value);
        // The matcher keeps scanning the original string, so placeholders that appear inside
        // substituted values are not expanded in this pass.
        while (mat.find()) {
            String findVar = mat.group();
            String findVarName = findVar;
            if (findVarName.startsWith("{")) {
                findVarName = findVarName.substring(1);
            }
            if (findVarName.endsWith("}")) {
                findVarName = findVarName.substring(0, findVarName.length() - 1);
            }

            String varValue = StrUtil.getNotNullStringValue(getValueFromVar(findVarName), "_NULL");
            // A "_NULL" or "{$null}" value leaves the placeholder text in place instead of
            // replacing it.
            if (varValue.equals("_NULL") || varValue.trim().equals("{$null}")) {
                //不做替换
            } else {
                // Every occurrence of the same placeholder is replaced at once.
                value = StrUtil.replaceAll(value, findVar, varValue);
            }

            // "{$empty}" and "{$blank}" themselves match the pattern, so the loop runs for them
            // and these markers become "" and " ".
            value = StrUtil.replaceAll(value, "{$empty}", "");
            value = StrUtil.replaceAll(value, "{$blank}", " ");
        }
        return value;
    }


    /**
     * Does the opposite of replaceVar. Only placeholders whose value is "_NULL" or exactly
     * "{$null}" (untrimmed) are rewritten, and they are rewritten to that marker; all others are
     * left unchanged.
     */
    public String replaceNullVar(String varString) {
        String value = varString;

        Pattern pat = Pattern.compile("\\{\\$(.*?)\\}");
        Matcher mat = pat.matcher(value);
        while (mat.find()) {
            String findVar = mat.group();
            String findVarName = findVar;
            if (findVarName.startsWith("{")) {
                findVarName = findVarName.substring(1);

            }
            if (findVarName.endsWith("}")) {
                findVarName = findVarName.substring(0, findVarName.length() - 1);
            }

            String varValue = StrUtil.getNotNullStringValue(getValueFromVar(findVarName), "_NULL");
            if (varValue.equals("_NULL") || varValue.equals("{$null}")) {
                value = StrUtil.replaceAll(value, findVar, varValue);
            }

        }
        return value;
    }

    public void put(String var, String value) {
        // Upper-casing makes the scope prefix case-insensitive. For example, "$session.user" is
        // stored in the session map under "USER".
        var = var.toUpperCase();
        String key = getVarKey(var);
        // The value is expanded before storing, so stored values may already have placeholders
        // resolved from existing variables.
        value = parseVar(value);
        if (var.startsWith("$SESSION.")) {
            getSession().put(key, value);
        } else if (var.startsWith("$COOKIE.")) {
            getCookie().put(key, value);
        } else {//其他 $DATA.*
            getData().put(key, value);
        }
    }

    //    配置变量操作
    public Map getData() {
        return apiData.getData();
    }

    public HashMap getSession() {
        return apiData.getSession();
    }


    public HashMap getCookie() {
        return apiData.getCookie();
    }


    public String getValueFromVar(String var) {
        Map data = getDataMapByVar(var);
        String dataKey = getVarKey(var);
        // Concatenating with "" turns a missing key into the text "null" rather than a null
        // reference.
        String value = data.get(dataKey) + "";
        return value;
    }

    public Map getDataMapByVar(String var) {// 根据var获取对应的数据Map
        // Defaults to the data map, so an unknown prefix or a bare name reads from data.
        var = var.toUpperCase().trim();
        Map checkObjMap = getData();
        if (var.startsWith("$SESSION.")) {
            checkObjMap = apiData.getSession();
        } else if (var.startsWith("$COOKIE.")) {
            checkObjMap = apiData.getCookie();

        }

        return checkObjMap;
    }

    private static String getVarKey(String var) {
        String key = var.toUpperCase().trim();
        // The "$" test uses the original var, not the upper-cased copy. Each prefix is stripped
        // wherever it occurs in the key, not just at its start.
        if (var.startsWith("$")) {
            key = StrUtil.replaceAll(key, "$DATA.", "");
            key = StrUtil.replaceAll(key, "$SESSION.", "");
            key = StrUtil.replaceAll(key, "$COOKIE.", "");

        }
        return key;
    }
}
