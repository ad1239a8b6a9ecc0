/*
 * Tests ConfigVarUtil over a request with NAME in its data, UID in its session and LANG in its
 * cookie. The tests cover resolving {$...} variables and {@...} functions in strings, marking
 * missing data variables, storing values into a scope, and choosing which reply columns are shown.
 */
package com.allenor.fw.cmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import org.junit.Test;

import static com.allenor.TestSupport.config;
import static com.allenor.TestSupport.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConfigVarUtilTest {

    private static APIData apiData(String... keyAndValues) {
        APIData apiData = new APIData();
        apiData.setData(data(keyAndValues));
        apiData.getSession().put("UID", "u1");
        apiData.getCookie().put("LANG", "zh");
        return apiData;
    }

    @Test
    public void parseVarResolvesEachScopeAndLeavesMissingVariables() {
        ConfigVarUtil util = new ConfigVarUtil(apiData("NAME=Ann"));
        // Scope and key names ignore case, so $session.uid finds UID. An unknown variable stays
        // literal, {$empty} gives nothing, and {$blank} gives one space.
        assertEquals("Ann-u1-zh-{$DATA.NOPE}-- -", util.parseVar("{$DATA.NAME}-{$session.uid}-{$COOKIE.LANG}-{$DATA.NOPE}-{$empty}-{$blank}-"));
        // 函数名不分大小写
        assertTrue(util.parseVar("{@id}").matches("[0-9a-f]{32}"));
    }

    @Test
    public void replaceNullVarMarksMissingDataVariablesAndPassesNullValues() {
        ConfigVarUtil util = new ConfigVarUtil(apiData("NAME=Ann", "NOTE={$null}"));
        // NAME exists and is left as a variable. NOPE is missing and becomes _NULL. NOTE's own
        // value {$null} is put in its place.
        assertEquals("a = '{$DATA.NAME}' and b = '_NULL' and c = {$null}", util.replaceNullVar("a = '{$DATA.NAME}' and b = '{$DATA.NOPE}' and c = {$DATA.NOTE}"));
    }

    @Test
    public void putStoresInTheScopeOfTheVariableWithTheValueResolved() {
        APIData apiData = apiData("NAME=Ann");
        ConfigVarUtil util = new ConfigVarUtil(apiData);
        // The key is stored upper-cased (seen becomes SEEN), and its value is resolved before
        // storing.
        util.put("$session.seen", "{$DATA.NAME}");
        util.put("$COOKIE.C", "c");
        util.put("$DATA.X", "x");
        assertEquals("Ann", apiData.getSession().get("SEEN"));
        assertEquals("c", apiData.getCookie().get("C"));
        assertEquals("x", apiData.getData().get("X"));
    }

    @Test
    public void rowColumnsAreShownByExactOrPrefixAndEveryFilteredOneIsDropped() {
        ReturnData returnData = new ReturnData();
        returnData.setData(JSON.parseArray("""
                [{"T.ID": "1", "T.NAME": "a", "T.NOTE": "n", "T.PWD": "p", "U.X": "x", "U.Y": "y"},
                 {"T.ID": "2", "T.NAME": "b", "T.NOTE": "m", "T.PWD": "q", "U.X": "z", "U.Y": "w"}]""", JSONObject.class));
        // T* keeps T.ID, T.NAME, T.NOTE and T.PWD by prefix, and u.x matches U.X ignoring case.
        // Filtering then removes T.PWD, and t.n* removes T.NAME and T.NOTE, leaving T.ID and U.X.
        JSONObject config = config("""
                {"return": {"param": {}, "row_column": ["T*", "u.x"], "row_column_filter": ["T.PWD", "t.n*"]}}""", null);
        JSONObject reply = JSON.parseObject(new ConfigVarUtil(apiData(), returnData, config).getReturnJSON());
        assertEquals(JSON.parseArray("[{\"T.ID\": \"1\", \"U.X\": \"x\"}, {\"T.ID\": \"2\", \"U.X\": \"z\"}]"), reply.getJSONArray("data"));
    }
}
