/*
 * End-to-end tests that register fifteen APIs, ids 2001 to 2015, in the database once, then call
 * them through API and check the parsed reply. Replies report code 0 on success and 4000 on
 * rejection, along with msg, data rows keyed by upper-case TABLE.COLUMN, and extraData. Every test
 * depends on the setup in addAPIs and on the rows that the assertions expect in t_item, t_tag,
 * t_log and the bubu_ds database. /test/Echo is not registered here; it is served by the Echo
 * command class.
 */
package com.allenor.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allenor.api.data.APIData;
import com.allenor.cache.Cache;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.HashMap;

import static com.allenor.TestSupport.api;
import static com.allenor.TestSupport.call;
import static com.allenor.TestSupport.config;
import static com.allenor.TestSupport.data;
import static com.allenor.TestSupport.queryOne;
import static com.allenor.TestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// jobs.md 的每个任务一个测试, 经 new API().call(...) 走完整程序
public class APIJobsTest {

    /**
     * create_type for configuration-driven APIs. /t/logic uses the other, script-driven type.
     */
    private static final String CONFIG_API = "配置api";

    /**
     * Each api call gives config_data followed by the validate, initdata and execute scripts, in
     * that order. Aspect rows come after their api call, because api deletes them.
     */
    @BeforeClass
    public static void addAPIs() throws Exception {
        // row_column keeps T_ITEM.* columns by prefix plus T_TAG.LABEL, and the filter then drops
        // T_ITEM.PRICE. The price still drives the descending ORDER even though it is absent from
        // the reply.
        api(2001, "/t/select", CONFIG_API, config("""
                {"return": {"param": {}, "row_column": ["T_ITEM*", "T_TAG.LABEL"], "row_column_filter": ["T_ITEM.PRICE"]}}""", """
                {"COLUMN": ["t_item.name", "t_item.price", "t_tag.label"], "WHERE": ["t_item.note = '{$DATA.NOTE}'"],
                 "LEFT_JOIN": ["bubu.t_tag on t_tag.id = t_item.tag_id and t_tag.label <> 'none'"], "ORDER": "t_item.price", "DESC": "desc"}""").toJSONString(), null, null, null);
        // Page 2 of size 2 ordered by id. The test expects the third and fourth items, and a
        // querySize of 4 taken from the count query.
        api(2002, "/t/page", CONFIG_API, config("{}", """
                {"COLUMN": "t_item.name", "ORDER": "t_item.id", "PAGE_SIZE": "2", "PN": "2"}""").toJSONString(), null, null, null);
        api(2003, "/t/insert", CONFIG_API, config("{}", """
                {"TYPE": "INSERT", "TABLE": "t_log", "KV": ["name = {$DATA.NAME}", "note = {$DATA.NOTE}"]}""").toJSONString(), null, null, null);
        // The WHERE entry needs NAME. The test shows that when NAME is absent, no update runs at
        // all.
        api(2004, "/t/update", CONFIG_API, config("{}", """
                {"TYPE": "UPDATE", "TABLE": "t_log", "KV": ["note = https://Example.org/?p={$DATA.NOTE}"], "WHERE": ["t_log.name = '{$DATA.NAME}'"]}""").toJSONString(), null, null, null);
        api(2005, "/t/delete", CONFIG_API, config("{}", """
                {"TYPE": "DELETE", "TABLE": "t_log", "WHERE": ["t_log.name = '{$DATA.NAME}'"]}""").toJSONString(), null, null, null);
        // length 2 is the expected parameter count. isNull uses the {"value": ...} message form
        // and isNum uses a plain string. The validate script either adds an error or throws.
        api(2006, "/t/validate", CONFIG_API, config("""
                {"validate": {"length": 2, "def": {}, "isNull": {"$DATA.NAME": {"value": "name required"}}, "isNum": {"$DATA.AGE": "age must be a number"}}}""", null).toJSONString(),
                "if ($data.get('NAME') == 'bad') $VALIDATE.addError('bad name'); if ($data.get('NAME') == 'boom') throw 'boom';", null, null);
        // {$empty} resolves to nothing and {$blank} to a single space, so FIRST=Ann, UID u1 and
        // LANG zh give "Ann-u1-zh| |". The initdata script then copies FULL, ID and AT into
        // extraData.
        api(2007, "/t/init", CONFIG_API, config("""
                {"data": {"$DATA.FULL": "{$DATA.FIRST}-{$SESSION.UID}-{$COOKIE.LANG}{$empty}|{$blank}|", "$DATA.ID": "{@ID}", "$DATA.AT": "{@NOW}"}}""", null).toJSONString(),
                null, "var e = $RETURN.getExtraData(); ['FULL', 'ID', 'AT'].forEach(function (k) { e.put(k, $data.get(k)); });", null);
        api(2008, "/t/script", CONFIG_API, config("{}", null).toJSONString(), null, null, """
                var e = $RETURN.getExtraData();
                e.put('api', $DATA.getApi()); e.put('name', $data.get('NAME')); e.put('lang', $COOKIE.get('LANG')); e.put('domain', $DOMAIN);""");
        // The front entry is a script path looked up in aop_center, and the back entry names a
        // command class.
        api(2009, "/t/aop", CONFIG_API, config("""
                {"aop": {"front": ["-aop:t/front"], "back": ["com.bubu.test.Echo"]}}""", """
                {"COLUMN": ["t_item.name"], "WHERE": ["t_item.name = '{$DATA.NAME}'"]}""").toJSONString(), null, null, null);
        // Inserted after api(2009) because api deletes aspect rows by id. Its path must equal the
        // front entry in the config.
        update("INSERT INTO aop_center (api_detail_id, path, type, state, code) VALUES (2009, '-aop:t/front', 'front', 1, ?)", "$data.put('NAME', 'pear');");
        // The raw "{}" config carries no sections. Its validate, initdata and execute scripts each
        // leave a trace in STEP.
        api(2010, "/t/logic", "逻辑api", "{}", "if ($data.get('NAME') == null) $VALIDATE.addError('logic needs NAME');",
                "$data.put('STEP', 'init');", "$data.put('STEP', $data.get('STEP') + ',execute');");
        // The third row has state 0. Its script would overwrite STEP with "off", and the expected
        // "init,front,execute,back" shows that it never ran.
        update("INSERT INTO aop_center (api_detail_id, path, type, state, code) VALUES (2010, '-aop:t/lf', 'front', 1, ?), (2010, '-aop:t/lb', 'back', 1, ?), (2010, '-aop:t/off', 'front', 0, ?)",
                "$data.put('STEP', $data.get('STEP') + ',front');", "$RETURN.getExtraData().put('step', $data.get('STEP') + ',back');", "$data.put('STEP', 'off');");
        api(2011, "/t/empty", CONFIG_API, "{}", null, null, null);
        // The inner call's reply is stored as a JSON string, which the test parses a second time.
        api(2012, "/t/nested", CONFIG_API, config("{}", null).toJSONString(), null, null,
                "var m = new java.util.HashMap(); m.put('NAME', 'Zed'); $RETURN.getExtraData().put('inner', $API.call('/test/Echo', m).getReturnJSONStr());");
        // UID is stored only when the request carries one, and is read back on every call.
        api(2013, "/t/session", CONFIG_API, config("{}", null).toJSONString(), null, null,
                "if ($data.get('UID') != null) $SESSION.set('UID', $data.get('UID')); $RETURN.getExtraData().put('uid', $SESSION.get('UID'));");
        // DB names the data source the statement is sent to, here bubu_ds in place of bubu.
        api(2014, "/t/ds", CONFIG_API, config("{}", """
                {"DB": "bubu_ds", "TABLE": "t_remote"}""").toJSONString(), null, null, null);
        api(2015, "/t/param", CONFIG_API, config("""
                {"return": {"param": {"who": "{$DATA.NAME}"}, "row_column": ["*"], "row_column_filter": []}}""", null).toJSONString(), null, null, null);
    }

    /**
     * Builds the request object directly, so a test can set session, cookie or bubuID before
     * calling.
     */
    private static APIData apiData(String api, String... keyAndValues) {
        APIData apiData = new APIData();
        apiData.setApi(api);
        apiData.setData(data(keyAndValues));
        return apiData;
    }

    private static JSONObject reply(APIData apiData) throws Exception {
        return JSON.parseObject(new API().call(apiData).getReturnJSONStr());
    }

    @Test
    public void configSelectJoinsFiltersOrdersAndShapesColumns() throws Exception {
        JSONObject reply = call("/t/select", "NOTE=fruit");
        assertEquals(0, reply.getIntValue("code"));
        // Rows come back in descending price order: berry, pear, then apple.
        assertEquals(JSON.parseArray("""
                [{"T_ITEM.NAME": "berry", "T_TAG.LABEL": "blue"}, {"T_ITEM.NAME": "pear", "T_TAG.LABEL": "red"},
                 {"T_ITEM.NAME": "apple", "T_TAG.LABEL": "red"}]"""), reply.getJSONArray("data"));
    }

    @Test
    public void pagingFromConfigGivesThePageAndTheCount() throws Exception {
        JSONObject reply = call("/t/page");
        assertEquals(JSON.parseArray("[{\"T_ITEM.NAME\": \"carrot\"}, {\"T_ITEM.NAME\": \"pear\"}]"), reply.getJSONArray("data"));
        // Paging details sit under extraData.page. querySize is the total count of 4, not the 2
        // rows on the page.
        assertEquals(JSON.parseObject("{\"pageSize\": 2, \"pageIndex\": 2, \"querySize\": 4}"), reply.getJSONObject("extraData").getJSONObject("page"));
    }

    @Test
    public void insertUpdateDeleteChangeRowsAndAnUpdateLeftWithoutWhereDoesNotRun() throws Exception {
        // A write reports state "1" in extraData. The row is then checked directly with queryOne.
        assertEquals("1", call("/t/insert", "NAME=job3", "NOTE=new").getJSONObject("extraData").getString("state"));
        assertEquals("new", queryOne("SELECT note FROM t_log WHERE name = ?", "job3"));
        assertEquals("1", call("/t/update", "NAME=job3", "NOTE=Changed").getJSONObject("extraData").getString("state"));
        assertEquals("https://Example.org/?p=Changed", queryOne("SELECT note FROM t_log WHERE name = ?", "job3"));

        // Without NAME the WHERE entry is dropped and no SQL is built, so code stays 0, state is
        // absent and job3 keeps its note.
        JSONObject noWhere = call("/t/update", "NOTE=all");
        assertEquals(0, noWhere.getIntValue("code"));
        assertNull(noWhere.getJSONObject("extraData").get("state"));
        assertEquals("https://Example.org/?p=Changed", queryOne("SELECT note FROM t_log WHERE name = ?", "job3"));

        assertEquals("1", call("/t/delete", "NAME=job3").getJSONObject("extraData").getString("state"));
        assertNull(queryOne("SELECT note FROM t_log WHERE name = ?", "job3"));
    }

    @Test
    public void validationRejectsWithAllMessagesAndPassesAValidRequest() throws Exception {
        JSONObject empty = call("/t/validate");
        assertEquals(4000, empty.getIntValue("code"));
        // An empty request fails every check. The messages are joined with commas in this order:
        // parameter count, isNull, then isNum.
        assertEquals("请检查参数个数是否正确,并核实参数名是否正确!,name required,age must be a number", empty.getString("msg"));
        // Once the configured checks pass, the script's own error is the only message.
        assertEquals("bad name", call("/t/validate", "NAME=bad", "AGE=7").getString("msg"));
        JSONObject failed = call("/t/validate", "NAME=boom", "AGE=7");
        assertEquals(4000, failed.getIntValue("code"));
        // A thrown script value becomes code 4000, with the fixed prefix shown placed before the
        // thrown text.
        assertTrue(failed.getString("msg").startsWith("切面执行错误 : boom"));
        assertEquals(0, call("/t/validate", "NAME=ok", "AGE=7").getIntValue("code"));
    }

    @Test
    public void dataInitResolvesVariablesAndFunctionsBeforeTheInitScript() throws Exception {
        APIData apiData = apiData("/t/init", "FIRST=Ann");
        // Session and cookie values go straight into the request maps, keyed in upper case as the
        // config refers to them.
        apiData.getSession().put("UID", "u1");
        apiData.getCookie().put("LANG", "zh");
        JSONObject extra = reply(apiData).getJSONObject("extraData");
        assertEquals("Ann-u1-zh| |", extra.getString("FULL"));
        // {@ID} yields 32 lowercase hex characters, and {@NOW} a yyyy-MM-dd HH:mm:ss timestamp.
        assertTrue(extra.getString("ID").matches("[0-9a-f]{32}"));
        assertTrue(extra.getString("AT").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void executeScriptSeesTheRequestAndWritesTheReply() throws Exception {
        APIData apiData = apiData("/t/script", "NAME=Ann");
        apiData.getCookie().put("LANG", "zh");
        JSONObject extra = reply(apiData).getJSONObject("extraData");
        // extraData also holds a param key. It is removed so that only the keys written by the
        // script are compared.
        extra.remove("param");
        assertEquals(JSON.parseObject("{\"api\": \"/t/script\", \"name\": \"Ann\", \"lang\": \"zh\", \"domain\": \"api://localhost:8080/ape/api\"}"), extra);
    }

    @Test
    public void frontAspectScriptFeedsTheSqlAndBackAspectCommandRunsAfter() throws Exception {
        // The request asks for apple, but the front script rewrites NAME to pear before the SQL is
        // built. The back command then echoes pear.
        JSONObject reply = call("/t/aop", "NAME=apple");
        assertEquals(JSON.parseArray("[{\"T_ITEM.NAME\": \"pear\"}]"), reply.getJSONArray("data"));
        assertEquals("pear", reply.getJSONObject("extraData").getString("echo"));
    }

    @Test
    public void logicApiRunsValidateInitFrontExecuteBackInOrder() throws Exception {
        // The first call passes validation because NAME is present. The second call has no NAME,
        // so the validate script's message alone becomes msg.
        assertEquals("init,front,execute,back", call("/t/logic", "NAME=x").getJSONObject("extraData").getString("step"));
        JSONObject rejected = call("/t/logic");
        assertEquals(4000, rejected.getIntValue("code"));
        assertEquals("logic needs NAME", rejected.getString("msg"));
    }

    @Test
    public void localApiRunsItsCommandClass() throws Exception {
        // When run as an API, Echo's initdata prefixes "init " before execute copies NAME into the
        // reply.
        assertEquals("init Ann", call("/test/Echo", "NAME=Ann").getJSONObject("extraData").getString("echo"));
        // The error added by Echo's validate becomes msg.
        assertEquals("echo failed", call("/test/Echo", "FAIL=1").getString("msg"));
    }

    @Test
    public void unknownApiAndEmptyConfigAreRejected() throws Exception {
        // An unregistered path is rejected with 4000.
        assertEquals(4000, call("/t/none").getIntValue("code"));
        // An API whose config has no sections gets the same rejection code, along with the
        // invalid-request message.
        JSONObject empty = call("/t/empty");
        assertEquals(4000, empty.getIntValue("code"));
        assertEquals("非有效请求,请确认拼写正确且服务处于开启状态！", empty.getString("msg"));
    }

    @Test
    public void authorisedCallRunsAndItsScriptCallsAnotherApi() throws Exception {
        // Uses the longer call overload with empty data. "init Zed" shows that the nested $API
        // call ran Echo's initdata.
        JSONObject reply = JSON.parseObject(new API().call("/t/nested", "cid", "tester", new HashMap(), 1).getReturnJSONStr());
        assertEquals(0, reply.getIntValue("code"));
        assertEquals("init Zed", JSON.parseObject(reply.getJSONObject("extraData").getString("inner")).getJSONObject("extraData").getString("echo"));
    }

    @Test
    public void cacheKeepsValuesPerGroup() {
        // Caches with the same group name share their entries, while different groups are kept
        // apart. del removes one key, and clear empties one group.
        new Cache("t_a").set("k", "1");
        assertEquals("1", new Cache("t_a").get("k"));
        assertTrue(new Cache("t_a").containsKey("k"));
        assertNull(new Cache("t_b").get("k"));
        new Cache("t_b").set("k", "2");
        new Cache("t_a").del("k");
        assertNull(new Cache("t_a").get("k"));
        new Cache("t_b").clear();
        assertNull(new Cache("t_b").get("k"));
    }

    @Test
    public void sessionSetByOneRequestIsReadByALaterOneOfTheSameId() throws Exception {
        APIData first = apiData("/t/session", "UID=u42");
        // Session stores values under bubuID + "." + key, for example "s1.UID". A later request
        // with s1 reads u42, while s2 looks up "s2.UID" and gets null.
        first.setBubuID("s1");
        assertEquals("u42", reply(first).getJSONObject("extraData").getString("uid"));
        APIData later = apiData("/t/session");
        later.setBubuID("s1");
        assertEquals("u42", reply(later).getJSONObject("extraData").getString("uid"));
        APIData other = apiData("/t/session");
        other.setBubuID("s2");
        assertNull(reply(other).getJSONObject("extraData").get("uid"));
    }

    @Test
    public void configNamingADataBaseRowQueriesThatDatabase() throws Exception {
        assertEquals(JSON.parseArray("[{\"T_REMOTE.NAME\": \"remote\"}]"), call("/t/ds").getJSONArray("data"));
    }

    @Test
    public void returnParamIsResolvedIntoTheReply() throws Exception {
        // The {$DATA.NAME} inside return.param is resolved into extraData.param.who.
        assertEquals("Ann", call("/t/param", "NAME=Ann").getJSONObject("extraData").getJSONObject("param").getString("who"));
    }
}
