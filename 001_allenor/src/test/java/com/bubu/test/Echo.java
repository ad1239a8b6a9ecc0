/*
 * Test command that serves as the local API /test/Echo and as a back aspect class. validate adds
 * an error when FAIL is present, and initdata prefixes NAME with "init " before execute copies
 * NAME into the reply.
 */
package com.bubu.test;

import com.alibaba.fastjson.JSONObject;
import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.common.util.ValidateUtil;
import com.allenor.fw.cmd.Command;

// 本地 API /test/Echo, 也用作切面类: 回显 NAME 到 extraData.echo
public class Echo implements Command {

    /**
     * main has an empty body; the tests exercise only validate, initdata and execute.
     */
    public void main(APIData apiData, ReturnData returnData, Command cmd, JSONObject commandConfig, ValidateUtil validate) {
    }

    public void initdata(APIData apiData) {
        // A missing NAME becomes "init null" through string concatenation.
        apiData.getData().put("NAME", "init " + apiData.getData().get("NAME"));
    }

    public void validate(APIData apiData, ValidateUtil validate) {
        if (apiData.getData().containsKey("FAIL")) {
            validate.addError("echo failed");
        }
    }

    public void execute(APIData apiData, ReturnData returnData) {
        returnData.getExtraData().put("echo", apiData.getData().get("NAME"));
    }
}
