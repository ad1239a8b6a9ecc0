/*
 * Holds three declarative stages driven by a service's CONFIG_DATA JSON: validation from
 * "validate", value filling from "data", and SQL execution from "execute". Each stage wraps the
 * request in its own ConfigVarUtil to resolve variable paths such as $DATA.unit.name.
 * DoCloudCommand calls them in that order, with scripts between them. Config entries are read
 * either as an object carrying a "value" field or as a bare string.
 */
package com.allenor.fw.cmd;

import com.alibaba.fastjson.JSONObject;
import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.common.logger.Logger;
import com.allenor.common.util.StrUtil;
import com.allenor.common.util.ValidateUtil;
import com.allenor.dao.CommonDAO;
import com.allenor.db.SqlConfigHelper;
import com.allenor.fw.exception.DataAccessException;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CommonPublic {

    //region --------------------------------- validate needed

    public static void publicValidate(APIData apiData, ValidateUtil validate,JSONObject commandConfig) {
        ConfigVarUtil configVarUtil = new ConfigVarUtil(apiData);
        JSONObject validateJsonObject = commandConfig.getJSONObject("validate");
        // "length" is the minimum number of request parameters. A missing length reads as 0, so
        // this check then never fails.
        int lengthObject = validateJsonObject.getIntValue("length");

        // For example, length 3 with two parameters adds one error. Extra parameters are allowed.
        if (apiData.getData().size() < lengthObject) {
            validate.addError("请检查参数个数是否正确,并核实参数名是否正确!");
        }

        JSONObject defJsonObject = validateJsonObject.getJSONObject("def");
        Set defKey = defJsonObject.keySet();
        Iterator it = defKey.iterator();

        // Each key in "isNull" is a variable path, and its entry supplies the message added when
        // that path resolves to nothing.
        JSONObject isNullJsonObject = validateJsonObject.getJSONObject("isNull");
        Set isNullKey = isNullJsonObject.keySet();
        it = isNullKey.iterator();
        while (it.hasNext()) {
            String key = it.next().toString();
            try {
                JSONObject obj = isNullJsonObject.getJSONObject(key);
                String errorValue = obj.getString("value");

                String value = configVarUtil.getValueFromVar(key);
                // Errors are added, not thrown, so every failing key is reported in one pass.
                if (StrUtil.isNull(value)) {
                    validate.addError(errorValue);
                }
            }
            //配置项为字符串时，直接作为错误提示
            catch (ClassCastException e) {
                String value = configVarUtil.getValueFromVar(key);
                if (StrUtil.isNull(value)) {
                    validate.addError(isNullJsonObject.getString(key));
                }
            }
        }

        // "isNum" keys work like "isNull", but they fail when StrUtil.isNumber rejects the
        // resolved value.
        JSONObject isNumJsonObject = validateJsonObject.getJSONObject("isNum");
        Set isNumKey = isNumJsonObject.keySet();
        it = isNumKey.iterator();
        while (it.hasNext()) {
            String key = it.next().toString();

            try {
                JSONObject obj = isNumJsonObject.getJSONObject(key);
                String errorValue = obj.getString("value");

                String value = configVarUtil.getValueFromVar(key);
                if (!StrUtil.isNumber(value)) {
                    validate.addError(errorValue);
                }
            }
            //配置项为字符串时，直接作为错误提示
            catch (ClassCastException e) {
                String value = configVarUtil.getValueFromVar(key);
                if (!StrUtil.isNumber(value)) {
                    validate.addError(isNumJsonObject.getString(key));
                }
            }
        }
    }

    //endregion

    //region --------------------------------- data needed

    public static void publicInitData(APIData apiData, JSONObject commandConfig) {
        ConfigVarUtil configVarUtil = new ConfigVarUtil(apiData);
        // Each key in "data" names a target field. Its value may contain variables, which parseVar
        // resolves before the result is stored under that field.
        JSONObject dataJsonObject = commandConfig.getJSONObject("data");
        Set dataKey = dataJsonObject.keySet();
        Iterator dataIt = dataKey.iterator();
        while (dataIt.hasNext()) {
            String dataFiled = dataIt.next().toString();
            String dataValue;

            try {
                JSONObject obj = dataJsonObject.getJSONObject(dataFiled);
                dataValue = obj.getString("value");
            } catch (ClassCastException e) {
                dataValue = dataJsonObject.getString(dataFiled);
            }
            dataValue = configVarUtil.parseVar(dataValue);
            configVarUtil.put(dataFiled, dataValue);
        }
    }

    //endregion


    //------------------------------ excute & select needed -----------------------------------------------
    public static void publicExecute(APIData apiData, JSONObject commandConfig, ReturnData returnData) throws DataAccessException {
        ConfigVarUtil configVarUtil = new ConfigVarUtil(apiData, returnData, commandConfig);
        // Each entry of "execute" is one statement, run in the iteration order of this object's
        // keys. Each statement's result is written to the same returnData.
        JSONObject executeListJsonObject = commandConfig.getJSONObject("execute");
        Set executeListKey = executeListJsonObject.keySet();
        Iterator executeListIt = executeListKey.iterator();

        while (executeListIt.hasNext()) {

            JSONObject executeJsonObject = executeListJsonObject.getJSONObject(executeListIt.next().toString());

            String CACHE = executeJsonObject.getString("CACHE");
            String CACHE_UPDATE = executeJsonObject.getString("CACHE_UPDATE");
            String CACHE_RELOAD = executeJsonObject.getString("CACHE_RELOAD");

            JSONObject sqlJSONObject = executeJsonObject.getJSONObject("SQL");
            // Variables that resolve to null are replaced in the raw SQL config before
            // SqlConfigHelper builds the statement and its count query. Other variables are
            // resolved later by parseVar.
            JSONObject sqlJson = (JSONObject) JSONObject.parse(configVarUtil.replaceNullVar(sqlJSONObject.toString()));
            Map<String, String> sqlMap = SqlConfigHelper.getSQL(sqlJson);
            String sql = sqlMap.get("sql");
            String countSql = sqlMap.get("countSql");
            // TYPE must be present; DB names the connection used by CommonDAO.
            String TYPE = sqlJSONObject.getString("TYPE").toUpperCase();
            String db = sqlJSONObject.getString("DB");

            String IS_BATCH = executeJsonObject.getString("IS_BATCH");
            String IS_ROLLBACK = executeJsonObject.getString("IS_ROLLBACK");

            // Entries that produce no SQL are skipped without error.
            if (!StrUtil.isNotNull(sql)) {
                continue;
            }

            //excute
            CommonDAO dao = new CommonDAO(db);
            sql = sql.trim();
            sql = configVarUtil.parseVar(sql);
            if (countSql != null) {
                countSql = configVarUtil.parseVar(countSql);
            }

            Logger.println(" sql execute ", sql);

            if (TYPE.equalsIgnoreCase("SELECT")) {
                String pageSize = sqlJSONObject.getString("PAGE_SIZE");
                String pn = sqlJSONObject.getString("PN");
                String pageSize_request = (String) configVarUtil.getData().get("PAGE_SIZE");
                String pn_request = (String) configVarUtil.getData().get("PN");

                //请求中同时带有分页参数时，优先使用请求的分页参数
                if( pageSize_request !=null && !pageSize_request.equals("") && pn_request !=null && !pn_request.equals("")){
                    pageSize = pageSize_request;
                    pn = pn_request;
                }

                // Unless both a page number and a size are known, the whole result set is returned
                // with no paging info.
                if (pn == null || pn.equals("") || pageSize == null || pageSize.equals("")) {
                    returnData.setData(dao.select(sql));
                }
                else {
                    // PN is 1-based; for example, PN 3 and PAGE_SIZE 10 give "limit 20,10". The
                    // total comes from the count query's ._COUNT column. Non-numeric values throw
                    // NumberFormatException.
                    int pageIndex = Integer.parseInt(pn);
                    int size = Integer.parseInt(pageSize);
                    JSONObject countJsonObject = dao.select(countSql).get(0);
                    int count = Integer.parseInt((String) countJsonObject.get("._COUNT"));
                    returnData.setData(dao.select(sql + " limit " + (pageIndex - 1) * size + "," + size));
                    returnData.setPage(pageIndex, size, count);
                }
            } else if (TYPE.equalsIgnoreCase("INSERT")) {
                // Insert, delete and update store the DAO's returned value as a string in the
                // state. Any other TYPE runs nothing.
                returnData.setState(String.valueOf(dao.insert(sql)));
            } else if (TYPE.equalsIgnoreCase("DELETE")) {
                returnData.setState(String.valueOf(dao.delete(sql)));
            } else if (TYPE.equalsIgnoreCase("UPDATE")) {
                returnData.setState(String.valueOf(dao.update(sql)));
            }


        }


    }

    //endregion

    public static void main(String[] args) {

        // Walks a sample "isNull" section and reads each entry's message. It never touches request
        // data.
        JSONObject validateJsonObject = JSONObject.parseObject("{\"isNull\":{\n      \"$DATA.unit.name\":{\n        \"value\":\"名称不能为空\",\n        \"name\":\"\",\n        \"intro\":\"\"\n      },\n      \"$DATA.unit.intro\":{\n        \"value\":\"描述不能为空\",\n        \"name\":\"\",\n        \"intro\":\"\"\n      }\n    }}");

        JSONObject isNullJsonObject = validateJsonObject.getJSONObject("isNull");
        Set isNullKey = isNullJsonObject.keySet();
        Iterator isNullIt =  isNullKey.iterator();
        while (isNullIt.hasNext()) {
            String key = isNullIt.next().toString();
            JSONObject obj = isNullJsonObject.getJSONObject(key);
            String errorValue = obj.getString("value");
        }


    }
}
