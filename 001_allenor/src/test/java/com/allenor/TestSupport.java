/*
 * Helpers shared by the tests: they build API configuration JSON, write API definition rows into
 * the "bubu" database, run parameterised SQL against it and call APIs by path. config and sql
 * start from a complete default object and overlay the caller's fields with putAll, so a top-level
 * key in fields replaces that whole default section instead of merging into it. api clears and
 * then rewrites the rows for one id and path, so a test class can register the same API on every
 * run. update and queryOne each open and close their own connection, so helper calls share no
 * connection or transaction.
 */
package com.allenor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allenor.api.API;
import com.allenor.db.ConnectionHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

// 测试的公用部分: 配置的默认各节 (代码逐项读取, 缺一即空指针), API 行的写入, 带参数的 SQL, 调用
public class TestSupport {

    /**
     * Returns one SQL section: a SELECT on t_item in database bubu with every clause key present
     * but empty, ready to be overridden.
     */
    public static JSONObject sql(String fields) {
        JSONObject sql = JSON.parseObject("""
                {"DB": "bubu", "TYPE": "SELECT", "TABLE": "t_item", "COLUMN": [], "WHERE": [], "LEFT_JOIN": [], "KV": [],
                 "GROUP": "", "HAVING": "", "ORDER": "", "DESC": "", "PAGE_SIZE": "", "PN": ""}""");
        // The overlay is shallow and per key, so passing COLUMN or WHERE as a plain string
        // replaces the default array with that string.
        sql.putAll(JSON.parseObject(fields));
        return sql;
    }

    // 以 fields 覆盖默认各节; sqlFields 不为 null 时成为唯一的 execute 语句
    public static JSONObject config(String fields, String sqlFields) {
        JSONObject config = JSON.parseObject("""
                {"validate": {"length": 0, "def": {}, "isNull": {}, "isNum": {}}, "data": {}, "aop": {}, "execute": {},
                 "return": {"param": {}, "row_column": ["*"], "row_column_filter": []}}""");
        // A section given in fields replaces the whole default section, so callers must repeat
        // each inner key they still need, for example every key of validate.
        config.putAll(JSON.parseObject(fields));
        if (sqlFields != null) {
            // Any execute section passed in fields is discarded here, and q holds the SQL section
            // built from sqlFields.
            config.put("execute", JSON.parseObject("{\"q\": {}}"));
            config.getJSONObject("execute").getJSONObject("q").put("SQL", sql(sqlFields));
        }
        return config;
    }

    /**
     * path serves as both service_id and abs_url, and the four text arguments are stored as they
     * are (null where unused). The state column is always written as 1.
     */
    public static void api(int id, String path, String createType, String config, String validate, String initdata, String execute) throws Exception {
        // Deleting first means a repeated run never hits a duplicate row. aop_center rows are
        // removed by API id, so aspect rows must be inserted after calling api for that id.
        update("DELETE FROM basic_service WHERE service_id = ?", path);
        update("DELETE FROM api_detail WHERE id = ?", id);
        update("DELETE FROM aop_center WHERE api_detail_id = ?", id);
        update("INSERT INTO api_detail (id, service_id, create_type, source) VALUES (?, ?, ?, 'cloud')", id, path, createType);
        update("INSERT INTO basic_service (service_id, api_detail_id, abs_url, state, config_data, validate, initdata, execute) VALUES (?, ?, ?, 1, ?, ?, ?, ?)",
                path, id, path, config, validate, initdata, execute);
    }

    /**
     * Returns the number of rows affected as reported by executeUpdate.
     */
    public static int update(String sql, Object... values) throws Exception {
        Connection connection = ConnectionHelper.getConnection("bubu");
        // try-with-resources closes the statement before the finally block closes the connection.
        try (PreparedStatement statement = prepare(connection, sql, values)) {
            return statement.executeUpdate();
        } finally {
            ConnectionHelper.close(connection);
        }
    }

    // 第一行第一列, 无行时为 null
    public static String queryOne(String sql, Object... values) throws Exception {
        Connection connection = ConnectionHelper.getConnection("bubu");
        try (PreparedStatement statement = prepare(connection, sql, values); ResultSet resultSet = statement.executeQuery()) {
            // getString returns the column as text whatever its SQL type, which lets the tests
            // compare numbers as strings.
            return resultSet.next() ? resultSet.getString(1) : null;
        } finally {
            ConnectionHelper.close(connection);
        }
    }

    /**
     * Binds each value in order to the placeholders; JDBC numbers parameters from 1, hence i + 1.
     */
    private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    // keyAndValues: "KEY=value" ...
    public static JSONObject call(String path, String... keyAndValues) throws Exception {
        // Sends the request through the full API.call path and parses the reply string; the tests
        // read code, msg, data and extraData from it.
        return JSON.parseObject(new API().call(path, data(keyAndValues)).getReturnJSONStr());
    }

    /**
     * Each entry is split at its first '=' only, so "NOTE=a=b" maps NOTE to "a=b". An entry with
     * no '=' makes index [1] throw ArrayIndexOutOfBoundsException, and a repeated key keeps its
     * last value.
     */
    public static HashMap data(String... keyAndValues) {
        HashMap data = new HashMap();
        for (String keyAndValue : keyAndValues) {
            data.put(keyAndValue.split("=", 2)[0], keyAndValue.split("=", 2)[1]);
        }
        return data;
    }
}
