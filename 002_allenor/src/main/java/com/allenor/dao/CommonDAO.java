/*
 * Runs raw SQL strings against the connection pool named by db, taking one connection per call
 * from ConnectionHelper and closing the result set, statement and connection in finally blocks.
 * Reads come back as lists of JSONObject holding every column value as a string. The cached select
 * overload wraps the plain one with a Cache named after the table. Insert, update and delete all
 * share executeUpdate and return the affected row count. SQLExceptions are rethrown as
 * DataAccessException carrying only their message.
 */
package com.allenor.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allenor.cache.Cache;
import com.allenor.db.ConnectionHelper;
import com.allenor.fw.exception.DataAccessException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 通用数据访问, 连接取自 ConnectionHelper 中名为 db 的连接池
 */
public class CommonDAO {

    private String db;

    public CommonDAO(String db) {
        this.db = db;
    }

    /**
     * 每行一个 JSONObject, 键为大写的 "表名.列名" (如 BASIC_SERVICE.CONFIG_DATA, 无表名的 count(*) as _count 为 ._COUNT)
     */
    public List<JSONObject> select(String sql) throws DataAccessException {
        List<JSONObject> list = new ArrayList<>();
        Connection connection = getConnection();
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                JSONObject row = new JSONObject();
                // JDBC column indexes start at 1, hence the inclusive bound.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    String key = (metaData.getTableName(i) + "." + metaData.getColumnLabel(i)).toUpperCase();
                    // getString turns every column type into text and SQL NULL into null; a later
                    // column with the same table and label overwrites an earlier one in the row.
                    row.put(key, resultSet.getString(i));
                }
                list.add(row);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage());
        } finally {
            ConnectionHelper.close(resultSet);
            ConnectionHelper.close(statement);
            ConnectionHelper.close(connection);
        }
        return list;
    }

    /**
     * cache 为 true 时, 结果以 JSON 文本存入 Cache(table), 键为 key 加 SQL
     */
    public List<JSONObject> select(String table, String sql, String key, boolean cache) throws DataAccessException {
        if (!cache) {
            return select(sql);
        }
        Cache tableCache = new Cache(table);
        // The key part keeps entries apart when they share the same SQL: key "u1" with sql "SELECT
        // 1" is stored as "u1:SELECT 1".
        String cacheKey = key + ":" + sql;
        if (tableCache.containsKey(cacheKey)) {
            // A hit is parsed back from the stored JSON without querying the database, so rows
            // written after the entry was stored are not reflected.
            return JSON.parseArray(tableCache.get(cacheKey), JSONObject.class);
        }
        List<JSONObject> list = select(sql);
        tableCache.set(cacheKey, JSON.toJSONString(list));
        return list;
    }

    public int insert(String sql) throws DataAccessException {
        return executeUpdate(sql);
    }

    public int update(String sql) throws DataAccessException {
        return executeUpdate(sql);
    }

    public int delete(String sql) throws DataAccessException {
        return executeUpdate(sql);
    }

    private Connection getConnection() throws DataAccessException {
        Connection connection = ConnectionHelper.getConnection(db);
        // A null from the pool becomes a DataAccessException naming the pool, so callers handle
        // one exception type.
        if (connection == null) {
            throw new DataAccessException("数据库连接不可用: " + db);
        }
        return connection;
    }

    private int executeUpdate(String sql) throws DataAccessException {
        Connection connection = getConnection();
        Statement statement = null;
        try {
            statement = connection.createStatement();
            return statement.executeUpdate(sql);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage());
        } finally {
            ConnectionHelper.close(statement);
            ConnectionHelper.close(connection);
        }
    }
}
