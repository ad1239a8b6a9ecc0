/*
 * Accumulates the clauses of one SQL statement in string fields and lists; each get...SQL method
 * then concatenates them into the text of a SELECT, INSERT, UPDATE or DELETE. Values are wrapped
 * in single quotes as given. getSQL is the final gate, refusing UPDATE or DELETE text when no
 * where clause was set.
 */
package com.allenor.db;

import com.allenor.fw.exception.DataAccessException;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 拼装一条 SQL (SELECT / INSERT / UPDATE / DELETE), 值按字符串加引号
 */
public class SqlHelper {

    private String table = "";

    private String selectColumn = "*";

    private String whereSQL = "";

    private String leftJoin = "";

    private String group = "";

    private String having = "";

    private String order = "";

    private String desc = "";

    private List<String> insertColumns = new ArrayList<>();

    private List<String> insertValues = new ArrayList<>();

    private List<String> updateColumns = new ArrayList<>();


    public void setTable(String table) {
        this.table = table;
    }

    // whereSQL 已以 WHERE 开头
    public void setWhereSQL(String whereSQL, boolean flag) {
        this.whereSQL = whereSQL;
    }

    public void setLeftJoin(String table, String on, boolean flag) {
        // Appends rather than replaces, so each call adds another LEFT JOIN clause in call order.
        leftJoin = leftJoin + " LEFT JOIN " + table + " ON " + on;
    }

    public void setSelectColumn(String selectColumn, boolean flag) {
        setSelectColumn(selectColumn);
    }

    public void setSelectColumn(String selectColumn) {
        this.selectColumn = selectColumn;
    }

    public void setGROUP(String group) {
        this.group = group;
    }

    public void setHAVING(String having) {
        this.having = having;
    }

    public void setORDER(String order) {
        this.order = order;
    }

    public void setDESC(String desc) {
        this.desc = desc;
    }

    public void setInsertForString(String column, String value) {
        insertColumns.add(column);
        // Columns and quoted values go into parallel lists, so the nth column pairs with the nth
        // value: ("NAME", "Ann") contributes NAME and 'Ann'.
        insertValues.add("'" + value + "'");
    }

    public void setColumnForString(String column, String value) {
        updateColumns.add(column + " = '" + value + "'");
    }

    public void setColumnForNull(String column) {
        updateColumns.add(column + " = NULL");
    }

    public String getSelectSQL() {
        // whereSQL is placed verbatim after a space; when it is empty the statement ends with a
        // trailing space.
        String sql = "SELECT " + selectColumn + " FROM " + table + leftJoin + " " + whereSQL;
        if (!group.equals("")) {
            sql = sql + " GROUP BY " + group;
        }
        if (!having.equals("")) {
            sql = sql + " HAVING " + having;
        }
        if (!order.equals("")) {
            // desc is used only when order is set: order "ID" with desc "DESC" appends " ORDER BY
            // ID DESC".
            sql = sql + " ORDER BY " + order + " " + desc;
        }
        return sql;
    }

    public String getInsertSQL() {
        return "INSERT INTO " + table + " (" + String.join(",", insertColumns) + ") VALUES (" + String.join(",", insertValues) + ")";
    }

    public String getUpdateSQL() {
        return "UPDATE " + table + " SET " + String.join(",", updateColumns) + " " + whereSQL;
    }

    public String getDeleteSQL() {
        return "DELETE FROM " + table + " " + whereSQL;
    }

    // 没有 WHERE 的 UPDATE / DELETE 不放行
    public String getSQL(String sql) throws DataAccessException {
        // The check looks only at whereSQL and at the statement's leading keyword, so SELECT or
        // INSERT text passes even without a where clause.
        if (whereSQL.equals("") && (sql.startsWith("UPDATE") || sql.startsWith("DELETE"))) {
            throw new DataAccessException("UPDATE / DELETE 缺少 WHERE 条件: " + sql);
        }
        return sql;
    }
}
