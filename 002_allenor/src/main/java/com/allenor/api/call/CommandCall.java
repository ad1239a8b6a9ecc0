/*
 * Runs an API call inside the same JVM by handing the request to a new CommandController and
 * returning its reply.
 */
package com.allenor.api.call;

import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.fw.CommandController;

/**
 * @Description: 本地 JVM 内调用
 */
public class CommandCall {

    public ReturnData call(APIData apiData) {
        return new CommandController().call(apiData);
    }
}
