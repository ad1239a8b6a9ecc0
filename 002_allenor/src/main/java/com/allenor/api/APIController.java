/*
 * Runs one API request through authorisation, routing and dispatch, timing each stage with a
 * perf4j stopwatch and logging the result. run checks permission only when isAuth is 1 and throws
 * a RuleException holding the error on refusal. route then builds an internal URL, and callAPI
 * uses it to choose between an in-process CommandCall and a Hessian proxy.
 */
package com.allenor.api;

import com.caucho.hessian.client.HessianProxyFactory;
import com.allenor.api.call.CommandCall;
import com.allenor.api.call.rpc.APICall;
import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.common.logger.Logger;
import com.allenor.common.util.IDUitl;
import com.allenor.common.util.StrUtil;
import com.allenor.common.util.ValidateUtil;
import com.allenor.fw.exception.RuleException;

import java.net.MalformedURLException;

import org.perf4j.LoggingStopWatch;

public class APIController {



    public ReturnData run(APIData apiData) throws RuleException {


        String api = apiData.getApi();

        String callID = apiData.getCallID();

        String caller = apiData.getCaller();

        int isAuth = apiData.getIsAuth();

        LoggingStopWatch watch = new LoggingStopWatch();


        if (StrUtil.isNull(callID)) {
            // The generated ID is kept only in this local and passed to auth; apiData keeps its
            // empty value.
            callID = IDUitl.getID();
        }

        if (isAuth == 1) {

            if (!(auth(api, callID, caller))) {
                ValidateUtil validate = new ValidateUtil();
                validate.addError("您没有权限");
                watch.lap("1.鉴权");
                RuleException e = new RuleException();
                e.setErrColl(validate.getErrors());
                throw e;
            }
        }



        String apiFullURL = route(apiData);
        watch.lap("2.路由");



        ReturnData returnData = callAPI(apiData, apiFullURL);
        watch.lap("3.调用");



        watch.stop(api + " API调用结束");


        Logger.println("\n ----------------  ");
        Logger.println(" 接口: " + api + "\n 返回内容: " + returnData.toString());
        Logger.println(" ---------------- ");


        return returnData;
    }



    /**
     * Logs the caller and api to standard error and returns true for any input.
     */
    private boolean auth(String api, String callID, String caller) {
        boolean isOK = false;

        System.err.println(" 鉴权: " + caller + " API: " + api);

        isOK = true;

        return isOK;
    }

    private String route(APIData apiData) {

        return "api://JVM" + apiData.getApi();
    }

    private ReturnData callAPI(APIData apiData, String fullApiURL) {

        String RPCType = "hessian";

        ReturnData returnData = new ReturnData();

        if (fullApiURL.startsWith("api://JVM/")) {

            CommandCall commandCall = new CommandCall();

            returnData = commandCall.call(apiData);

        } else if (RPCType.equalsIgnoreCase("hessian")) {

            String url = StrUtil.replaceAll(fullApiURL, "api://", "http://");
            HessianProxyFactory factory = new HessianProxyFactory();

            try {
                APICall apiCall = (APICall) factory.create(APICall.class, url);
                returnData = apiCall.call(apiData);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        } else if (RPCType.equalsIgnoreCase("netty")) {

        }

        Logger.println(" apiReturn ",returnData.getReturnJSONStr());

        return returnData;

    }


}
