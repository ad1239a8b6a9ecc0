/*
 * Calls two CommonPublic steps directly with hand-built requests. Config validation writes its
 * messages into a ValidateUtil, and execution of a configured SELECT fills a ReturnData with rows
 * and paging from either the request or the config.
 */
package com.allenor.fw.cmd;

import com.alibaba.fastjson.JSON;
import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.common.util.ValidateUtil;
import org.junit.Test;

import static com.allenor.TestSupport.config;
import static com.allenor.TestSupport.data;
import static org.junit.Assert.assertEquals;

public class CommonPublicTest {

    private static APIData apiData(String... keyAndValues) {
        APIData apiData = new APIData();
        apiData.setData(data(keyAndValues));
        return apiData;
    }

    @Test
    public void validationTakesStringAndObjectMessagesAndChecksOtherScopes() {
        APIData apiData = apiData("AGE=x");
        apiData.getSession().put("UID", "u1");
        ValidateUtil validate = new ValidateUtil();
        // length 1 matches the single AGE key, so no count error is raised. NAME is absent and
        // fails isNull, UID is present in the session and passes, and "x" fails isNum. Messages
        // may be plain strings or {value} objects.
        CommonPublic.publicValidate(apiData, validate, config("""
                {"validate": {"length": 1, "def": {}, "isNull": {"$DATA.NAME": "name required", "$SESSION.UID": "login first"},
                 "isNum": {"$DATA.AGE": {"value": "age must be a number"}}}}""", null));
        assertEquals(JSON.parseArray("[\"name required\", \"age must be a number\"]"), validate.getErrors());
    }

    @Test
    public void pagingFromTheRequestNeedsBothParameters() throws Exception {
        String pagedByConfig = """
                {"COLUMN": "t_item.name", "ORDER": "t_item.id", "PAGE_SIZE": "2", "PN": "1"}""";
        ReturnData byRequest = new ReturnData();
        // The request's PN and PAGE_SIZE replace the config's. Page 2 of size 3 over four items
        // holds only the fourth item, pear.
        CommonPublic.publicExecute(apiData("PN=2", "PAGE_SIZE=3"), config("{}", pagedByConfig), byRequest);
        assertEquals(JSON.parseArray("[{\"T_ITEM.NAME\": \"pear\"}]"), byRequest.getData());
        assertEquals(2, byRequest.getPageIndex());
        assertEquals(3, byRequest.getPageSize());
        assertEquals(4, byRequest.getQuerySize());

        ReturnData byConfig = new ReturnData();
        // With only PN given, the config's paging stays in force: page 1 of size 2.
        CommonPublic.publicExecute(apiData("PN=2"), config("{}", pagedByConfig), byConfig);
        assertEquals(1, byConfig.getPageIndex());
        assertEquals(2, byConfig.getData().size());
    }
}
