/*
 * Turns a JSON description of a statement into SQL text through SqlHelper and returns it in a map
 * under sql, plus countSql for SELECT. A non-blank SQL field is passed through as it is. Otherwise
 * WHERE conditions and LEFT_JOIN clauses are applied, and TYPE decides whether COLUMN, GROUP,
 * HAVING, ORDER and DESC or the KV pairs are used. removeNullValue first drops WHERE and KV
 * entries whose value is _NULL.
 */
package com.allenor.db;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allenor.fw.exception.DataAccessException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlConfigHelper {

    public final static String SELECT = "SELECT";
    public final static String INSERT = "INSERT";
    public final static String UPDATE = "UPDATE";
    public final static String DELETE = "DELETE";

    public static final String NULL = "_NULL";

    public static final String EMPTY = "{$empty}";
    public static final String BLANK = "{$blank}";

    public final static String NULL_VALUE = "{$null}";


    public static Map<String, String> getSQL(JSONObject sqlJSONObject) {

        Map<String, String> returnMap = new HashMap<>();

        String sql = "";

        String DB = sqlJSONObject.getString("DB");

        String TYPE = sqlJSONObject.getString("TYPE");

        String TABLE = sqlJSONObject.getString("TABLE");

        String VALUES = sqlJSONObject.getString("VALUES");

        String GROUP = sqlJSONObject.getString("GROUP");

        String HAVING = sqlJSONObject.getString("HAVING");

        String ORDER = sqlJSONObject.getString("ORDER");

        String DESC = sqlJSONObject.getString("DESC");

        String PAGE_SIZE = sqlJSONObject.getString("PAGE_SIZE");

        String PN = sqlJSONObject.getString("PN");

        String SQL = sqlJSONObject.getString("SQL");

        if (SQL != null) {
            SQL = SQL.trim();
        }


        JSONArray WHERE;
        JSONArray COLUMN;

        // A ready-made statement overrides every other field unless it is blank or the literal
        // text null; no countSql is returned then.
        if (SQL != null && !(SQL.equals("null")) && !(SQL.equals(""))) {

            returnMap.put("sql", SQL);

            return returnMap;
        }


        try {

            WHERE = sqlJSONObject.getJSONArray("WHERE");

        } catch (ClassCastException e) {

            // A WHERE given as a plain string rather than an array becomes a one-element array
            // holding its trimmed text; COLUMN is treated the same way below.
            WHERE = new JSONArray();

            WHERE.add(sqlJSONObject.getString("WHERE").trim());
        }

        try {

            COLUMN = sqlJSONObject.getJSONArray("COLUMN");

        } catch (ClassCastException e) {

            COLUMN = new JSONArray();

            COLUMN.add(sqlJSONObject.getString("COLUMN").trim());
        }

        JSONArray LEFT_JOIN = sqlJSONObject.getJSONArray("LEFT_JOIN");

        JSONArray keyAndValue = sqlJSONObject.getJSONArray("KV");


        removeNullValue(WHERE);
        removeNullValue(keyAndValue);


        try {

            SqlHelper sqlHelper = new SqlHelper();

            sqlHelper.setTable(DB + "." + TABLE);


            /* WHERE */

            if (WHERE.size() > 0) {

                String wheres = "";

                // Each condition gets an " and " prefix and substring(5) cuts the first one; e.g.
                // [a=1, b=2] gives WHERE a=1 and b=2. A single empty element trims to "and", which
                // fails the length check, so no WHERE is set.
                for (Object i : WHERE) {

                    wheres = wheres + " and " + i;
                }

                if (wheres.trim().length() > 3) {

                    sqlHelper.setWhereSQL("WHERE " + wheres.substring(5), true);
                }
            }

            /* LEFT_JOIN */


            for (int i = 0; i < LEFT_JOIN.size(); i++) {

                // Only entries with a lower-case on surrounded by whitespace are used, split at
                // the first such on; e.g. "t2 on t1.id = t2.id" joins t2 on t1.id = t2.id. Other
                // entries are ignored.
                if (LEFT_JOIN.get(i).toString().split("\\s+on\\s+", 2).length > 1) {
                    sqlHelper.setLeftJoin(LEFT_JOIN.get(i).toString().split("\\s+on\\s+", 2)[0].trim(), LEFT_JOIN.get(i).toString().split("\\s+on\\s+", 2)[1].trim(), true);
                }

            }

            // Any TYPE other than SELECT, INSERT or UPDATE falls through to the delete branch.
            if (TYPE.equals(SqlConfigHelper.SELECT)) {

                /* COLUMN */
                if (COLUMN.size() > 0) {

                    String columns = "";

                    // Columns are joined with " , " and substring(3) cuts the leading one, so [a,
                    // b] gives a , b.
                    for (Object i : COLUMN) {

                        columns = columns + " , " + i;
                    }

                    if (columns.trim().length() > 1) {

                        sqlHelper.setSelectColumn(columns.substring(3), true);
                    }
                }

                if (!(HAVING.equals(""))) {

                    sqlHelper.setHAVING(HAVING);
                }

                if (!(GROUP.equals(""))) {

                    sqlHelper.setGROUP(GROUP);
                }

                // An ORDER of _NULL means no ordering, and DESC is used only together with an
                // ORDER.
                if ((!ORDER.equals("") && !ORDER.trim().equals("_NULL"))) {

                    sqlHelper.setORDER(ORDER);

                    if (!(DESC.equals(""))) {

                        sqlHelper.setDESC(DESC);

                    }

                }

                sql = sqlHelper.getSQL(sqlHelper.getSelectSQL());

                // The count statement is built after sql on the same helper, with only the select
                // list replaced.
                sqlHelper.setSelectColumn(" count(*) as _count ");

                String countSql = sqlHelper.getSQL(sqlHelper.getSelectSQL());

                returnMap.put("countSql", countSql);

            } else if (TYPE.equals(SqlConfigHelper.INSERT)) {

                /* KEY_AND_VALUE */
                for (int i = 0; i < keyAndValue.size(); i++) {

                    // Each KV entry is split at its first =, so a value may contain =; e.g. name =
                    // 'a=b' puts 'a=b' into name.
                    sqlHelper.setInsertForString(keyAndValue.get(i).toString().split("=", 2)[0].trim(), keyAndValue.get(i).toString().split("=", 2)[1].trim());

                }

                sql = sqlHelper.getSQL(sqlHelper.getInsertSQL());


            } else if (TYPE.equals(SqlConfigHelper.UPDATE)) {

                for (int i = 0; i < keyAndValue.size(); i++) {

                    // A value of {$null} sets the column to SQL NULL instead of writing it as a
                    // string.
                    if (keyAndValue.get(i).toString().split("=", 2)[1].trim().equals(SqlConfigHelper.NULL_VALUE)) {

                        sqlHelper.setColumnForNull(keyAndValue.get(i).toString().split("=", 2)[0].trim());
                    } else {

                        sqlHelper.setColumnForString(keyAndValue.get(i).toString().split("=", 2)[0].trim(), keyAndValue.get(i).toString().split("=", 2)[1].trim());
                    }
                }

                sql = sqlHelper.getSQL(sqlHelper.getUpdateSQL());

            } else {

                /* DELETE */
                sql = sqlHelper.getSQL(sqlHelper.getDeleteSQL());

            }


        } catch (DataAccessException e) {

            // The error is printed, and sql keeps whatever was last assigned: the empty string if
            // no statement was built.
            e.printStackTrace();

        }

        returnMap.put("sql", sql);

        return returnMap;

    }

    /**
     * Removes entries like key = _NULL or key = '_NULL', ignoring case and spaces around the
     * value; e.g. [a=1, b='_NULL'] becomes [a=1]. Entries without = stay. Matches are collected
     * first and then removed by value, one remove per match, so duplicate matches all go.
     */
    public static void removeNullValue(JSONArray keyAndValue) {

        List<String> removeList = new ArrayList<>();

        for (int i = 0; i < keyAndValue.size(); i++) {

            String[] value = keyAndValue.get(i).toString().split("=", 2);

            if (value.length > 1) {
                if (keyAndValue.get(i).toString().split("=", 2)[1].trim().equalsIgnoreCase("'" + NULL + "'") || keyAndValue.get(i).toString().split("=", 2)[1].trim().equalsIgnoreCase(NULL)) {

                    removeList.add((String) keyAndValue.get(i));

                }

            }

        }

        for (String i : removeList) {
            keyAndValue.remove(i);
        }

    }
}
