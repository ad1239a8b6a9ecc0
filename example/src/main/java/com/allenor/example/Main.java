/*
 * Passes the first argument as the API path and each later KEY=value argument as a data entry,
 * then prints the returned JSON and exits.
 */
package com.allenor.example;

import com.allenor.api.API;
import com.allenor.api.data.ReturnData;
import com.allenor.fw.exception.RuleException;

import java.util.HashMap;

/**
 * @Description: 示例: java Main /demo/list NAME=Ann ... 调用 API 并打印返回 JSON
 */
public class Main {

    public static void main(String[] args) throws RuleException {
        HashMap data = new HashMap();
        for (int i = 1; i < args.length; i++) {
            // The limit of 2 keeps any further '=' in the value, so A=b=c maps A to "b=c".
            String[] keyAndValue = args[i].split("=", 2);
            data.put(keyAndValue[0], keyAndValue[1]);
        }
        ReturnData returnData = new API().call(args[0], data);
        System.out.println(returnData.getReturnJSONStr());
        System.exit(0);
    }
}
