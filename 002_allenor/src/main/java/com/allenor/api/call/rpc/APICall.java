/*
 * Remote call contract: send one request, get one reply.
 */
package com.allenor.api.call.rpc;

import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;

/**
 * @Description: 远程调用接口 (hessian)
 */
public interface APICall {

    public ReturnData call(APIData apiData);
}
