/*
 * Demo command: initdata sets NAME to World when it is missing or blank, validate adds no errors,
 * and execute appends one row greeting NAME to the return data.
 */
package com.bubu.demo;

import com.alibaba.fastjson.JSONObject;
import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.common.util.StrUtil;
import com.allenor.common.util.ValidateUtil;
import com.allenor.fw.cmd.Command;

/**
 * @Description: 本地 API /demo/Hello: 返回一行 {"MSG":"Hello NAME"}
 */
public class Hello implements Command {

    // 本地 API 由 DoJVMCommand 依次调用 validate、initdata、execute, 不经过 main
    public void main(APIData apiData, ReturnData returnData, Command cmd, JSONObject commandConfig, ValidateUtil validate) {
    }

    public void initdata(APIData apiData) {
        // StrUtil.isNull also treats the text "null" and blank text as missing, so NAME=null
        // yields Hello World.
        if (StrUtil.isNull((String) apiData.getData().get("NAME"))) {
            apiData.getData().put("NAME", "World");
        }
    }

    public void validate(APIData apiData, ValidateUtil validate) {
    }

    public void execute(APIData apiData, ReturnData returnData) {
        JSONObject row = new JSONObject();
        row.put("MSG", "Hello " + apiData.getData().get("NAME"));
        returnData.getData().add(row);
    }
}
