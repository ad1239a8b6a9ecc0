/*
 * Tests CommonDAO against the bubu database. Each row is a JSON object keyed by upper-case
 * TABLE.COLUMN with string values, SQL errors surface as DataAccessException, and the cached
 * select serves stored rows for a matching key and statement text.
 */
package com.allenor.dao;

import com.alibaba.fastjson.JSON;
import com.allenor.fw.exception.DataAccessException;
import org.junit.Test;

import static com.allenor.TestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CommonDAOTest {

    private final CommonDAO dao = new CommonDAO("bubu");

    @Test
    public void rowsAreKeyedByTableAndColumn() throws Exception {
        assertEquals(JSON.parseObject("{\"T_ITEM.NAME\": \"apple\", \"T_ITEM.PRICE\": \"3\"}"), dao.select("select name, price from t_item order by id limit 1").get(0));
        // A count alias has no table, so its key has an empty table part: "._COUNT".
        assertEquals(JSON.parseObject("{\"._COUNT\": \"4\"}"), dao.select("select count(*) as _count from t_item").get(0));
    }

    @Test
    public void sqlErrorBecomesDataAccessExceptionWithItsMessage() {
        try {
            dao.select("select * from t_nope");
            fail();
        } catch (DataAccessException e) {
            // The collected error text includes the unknown table name.
            assertTrue(e.getErrColl().toString().contains("t_nope"));
        }
    }

    @Test
    public void cachedSelectKeepsRowsPerKeyAndStatement() throws Exception {
        String sql = "select note from t_log order by id desc limit 1";
        update("INSERT INTO t_log (name, note) VALUES (?, ?)", "cached", "before");
        assertEquals("before", dao.select("t_log", sql, "k", true).get(0).getString("T_LOG.NOTE"));
        update("UPDATE t_log SET note = ? WHERE name = ?", "after", "cached");
        // Same table, key and SQL text: the cached row is returned, ignoring the update.
        assertEquals("before", dao.select("t_log", sql, "k", true).get(0).getString("T_LOG.NOTE"));
        // One trailing space makes a different statement text, so the cache misses and the new
        // value is read.
        assertEquals("after", dao.select("t_log", sql + " ", "k", true).get(0).getString("T_LOG.NOTE"));
        // With the cache flag false, the database is always queried.
        assertEquals("after", dao.select("t_log", sql, "k", false).get(0).getString("T_LOG.NOTE"));
    }
}
