/*
 * Checks the SQL text that SqlConfigHelper.getSQL builds from one SQL section. The result is a map
 * with "sql" and, for a SELECT, "countSql". The database name is prefixed to the table and to each
 * LEFT_JOIN.
 */
package com.allenor.db;

import org.junit.Test;

import java.util.Map;

import static com.allenor.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SqlConfigHelperTest {

    @Test
    public void selectBuildsEveryClauseAndItsCountQuery() {
        // The WHERE entry containing '_NULL' is dropped, and the other entries are joined with
        // "and". The lowercase "on" in the join is written as ON.
        Map<String, String> sql = SqlConfigHelper.getSQL(sql("""
                {"COLUMN": ["t_item.name", "count(*) as n"], "WHERE": ["t_item.price > 1", "t_item.note = '_NULL'", "t_item.note = 'fruit'"],
                 "LEFT_JOIN": ["bubu.t_tag on t_tag.id = t_item.tag_id"], "GROUP": "t_item.name", "HAVING": "n > 0", "ORDER": "t_item.name", "DESC": "desc"}"""));
        assertEquals("SELECT t_item.name , count(*) as n FROM bubu.t_item LEFT JOIN bubu.t_tag ON t_tag.id = t_item.tag_id WHERE t_item.price > 1 and t_item.note = 'fruit'"
                + " GROUP BY t_item.name HAVING n > 0 ORDER BY t_item.name desc", sql.get("sql"));
        // countSql swaps the column list for count(*) as _count and keeps every other clause,
        // ORDER BY included.
        assertEquals("SELECT  count(*) as _count  FROM bubu.t_item LEFT JOIN bubu.t_tag ON t_tag.id = t_item.tag_id WHERE t_item.price > 1 and t_item.note = 'fruit'"
                + " GROUP BY t_item.name HAVING n > 0 ORDER BY t_item.name desc", sql.get("countSql"));
    }

    @Test
    public void columnAndWhereMayBeStrings() {
        // A string COLUMN is trimmed, and a string WHERE is used as a single condition.
        assertEquals("SELECT t_item.name FROM bubu.t_item WHERE t_item.id = 1",
                SqlConfigHelper.getSQL(sql("{\"COLUMN\": \" t_item.name \", \"WHERE\": \"t_item.id = 1\"}")).get("sql"));
    }

    @Test
    public void insertUpdateAndDeleteTakeTheirKeyValuesAndWhere() {
        // INSERT skips a KV entry whose value is _NULL and quotes the remaining values.
        assertEquals("INSERT INTO bubu.t_log (name,note) VALUES ('a','b')",
                SqlConfigHelper.getSQL(sql("{\"TYPE\": \"INSERT\", \"TABLE\": \"t_log\", \"KV\": [\"name = a\", \"note = b\", \"id = _NULL\"]}")).get("sql"));
        // {$null} becomes an unquoted SQL NULL, while plain values are quoted.
        assertEquals("UPDATE bubu.t_log SET note = NULL,name = 'a' WHERE t_log.id = 1",
                SqlConfigHelper.getSQL(sql("{\"TYPE\": \"UPDATE\", \"TABLE\": \"t_log\", \"KV\": [\"note = {$null}\", \"name = a\"], \"WHERE\": [\"t_log.id = 1\"]}")).get("sql"));
        assertEquals("DELETE FROM bubu.t_log WHERE t_log.id = 1",
                SqlConfigHelper.getSQL(sql("{\"TYPE\": \"DELETE\", \"TABLE\": \"t_log\", \"WHERE\": [\"t_log.id = 1\"]}")).get("sql"));
    }

    @Test
    public void updateOrDeleteWhoseWhereWasAllDroppedGivesNoSql() {
        // When every WHERE entry has been dropped, UPDATE and DELETE return an empty string rather
        // than a statement without WHERE.
        assertEquals("", SqlConfigHelper.getSQL(sql("{\"TYPE\": \"UPDATE\", \"TABLE\": \"t_log\", \"KV\": [\"name = a\"], \"WHERE\": [\"t_log.id = _NULL\"]}")).get("sql"));
        assertEquals("", SqlConfigHelper.getSQL(sql("{\"TYPE\": \"DELETE\", \"TABLE\": \"t_log\", \"WHERE\": [\"t_log.name = '_NULL'\"]}")).get("sql"));
    }

    @Test
    public void rawSqlIsTakenAsItIs() {
        // An SQL key is used as given after trimming, and no count query is built for it.
        Map<String, String> sql = SqlConfigHelper.getSQL(sql("{\"SQL\": \" select 1 \"}"));
        assertEquals("select 1", sql.get("sql"));
        assertNull(sql.get("countSql"));
    }
}
