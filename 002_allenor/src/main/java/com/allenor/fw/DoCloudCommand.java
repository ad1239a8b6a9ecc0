/*
 * Runs one configured API call inside its constructor, driven by the service's CONFIG_DATA JSON
 * and its stored scripts. For the create type other than the one tested first, it runs these steps
 * in order: config check, declarative validation, validation script, config data fill, init
 * script, front aspects, configured SQL, execute script, back aspects, then rendering of the
 * configured return JSON. For that tested type only the execute script runs. Scripts run in a
 * Nashorn engine with the request, response, an API helper and an optional validator bound as
 * variables. Any exception ends the call with code 4000 and its message.
 */
package com.allenor.fw;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.allenor.ENV_BUBU;
import com.allenor.api.API;
import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.common.logger.Logger;
import com.allenor.common.util.JsonResultUtil;
import com.allenor.common.util.StrUtil;
import com.allenor.common.util.ValidateUtil;
import com.allenor.dao.CommonDAO;
import com.allenor.fw.cmd.Command;
import com.allenor.fw.cmd.CommonPublic;
import com.allenor.fw.cmd.ConfigVarUtil;
import com.allenor.fw.exception.DataAccessException;
import com.allenor.fw.exception.RuleException;

import java.util.Iterator;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

public class DoCloudCommand {
    public DoCloudCommand(APIData apiData,ReturnData returnData,JSONObject configJSON) {

        try {
            // If the row lacks a create type (for example an empty config object), equals is
            // called on null. The resulting NullPointerException is caught below and becomes a
            // 4000 response.
            boolean ifExecuteApi = configJSON.get("API_DETAIL.CREATE_TYPE").equals("逻辑api");
            JSONObject commandJsonObject = (JSONObject) JSONObject.parse((String) configJSON.get("BASIC_SERVICE.CONFIG_DATA"));
            String validateCode = (String) configJSON.get("BASIC_SERVICE.VALIDATE");
            // Receives the same apiData and returnData instances that the later steps fill; its
            // return JSON is read only after those steps have run.
            ConfigVarUtil configVarUtil = new ConfigVarUtil(apiData, returnData, commandJsonObject);

            Logger.println(" apiCreateType ", configJSON.get("API_DETAIL.CREATE_TYPE"));
            if (!ifExecuteApi) {
                ValidateUtil validate = new ValidateUtil();
                // An empty config is rejected before any validation runs, with a single error.
                if (commandJsonObject.size() == 0) {
                    validate.addError("非有效请求,请确认拼写正确且服务处于开启状态！");
                    RuleException e = new RuleException();
                    e.setErrColl(validate.getErrors());
                    throw e;
                }
                Logger.println(" before publicValidate ", apiData);
                // Declarative checks and the validation script share one ValidateUtil, so errors
                // from both are reported together in one RuleException.
                CommonPublic.publicValidate(apiData, validate, commandJsonObject);

                Logger.println(" before executeValidate ", apiData, returnData);
                validateBusi(validateCode, apiData, returnData, validate);

                // Errors are collected rather than thrown one at a time, so a failing request
                // stops here before any data is filled or SQL is run.
                if (validate.hasError()) {
                    Logger.println(" catch error ! ErrorsInfo ", validate.getErrors());
                    Logger.println(" in validateArea ", apiData, returnData);
                    RuleException e = new RuleException();
                    e.setErrColl(validate.getErrors());
                    throw e;
                }

                Logger.println(" before publicInitData ", apiData);
                // Config-derived values are filled before the init script, so that script can read
                // them.
                CommonPublic.publicInitData(apiData, commandJsonObject);
                Logger.println(" after publicInitData ", apiData);

                initBusi(apiData, returnData);
                Logger.println(" after initExecute ", apiData, returnData);
                // Front aspects see the initialised data but run before any configured SQL. Back
                // aspects run after the execute script.
                aspectFrontForExecute(apiData, commandJsonObject, returnData);

                CommonPublic.publicExecute(apiData, commandJsonObject, returnData);
                Logger.println(" after sqlExecute ", apiData, returnData);
                executeBusi(apiData, returnData);
                Logger.println(" after busiExecute ", apiData, returnData);
                aspectBackForExecute(apiData, commandJsonObject, returnData);
                returnData.setReturnJSONStr(configVarUtil.getReturnJSON());

            }
            else {
                // This branch skips validation, config data, SQL and aspects, and builds the
                // return JSON without the config.
                executeBusi(apiData, returnData);
                Logger.println(" after busiExecute ", apiData, returnData);
                returnData.setReturnJSONStr(configVarUtil.getReturnJSONWithOutConfig());
            }


        } catch (Exception e) {
            // Every failure ends here, including script errors rethrown by executeJsCode and null
            // dereferences. Any partial result is overwritten by the error JSON.
            returnData.setCode("4000");
            String errorMessage = "";

            // Rule errors carry a collection of messages joined with commas, so ["x","y"] becomes
            // "x,y". Other exceptions use their own message.
            if (e instanceof RuleException || e instanceof DataAccessException) {
                errorMessage = StrUtil.strCollToStr(((RuleException) e).getErrColl(), ",");
            } else {
                errorMessage = e.getMessage();
            }

            returnData.setMsg(errorMessage);
            returnData.setReturnJSONStr(JsonResultUtil.error(errorMessage));
            e.printStackTrace();
        }
    }

    //AopBefore
    private void aspectFrontForExecute(APIData apiData,JSONObject commandConfig,ReturnData returnData) throws DataAccessException {

        // The config must contain an "aop" object; only a missing "front" array counts as having
        // no aspects.
        JSONArray frontAopList = commandConfig.getJSONObject("aop").getJSONArray("front");
        if (null ==frontAopList) {
            return;
        }

        Logger.println("\n in frontAopList ");
        Iterator aopIt = frontAopList.iterator();
        while (aopIt.hasNext()) {
            // Each entry is either a "-aop:" path whose enabled script is loaded from aop_center,
            // or the name of a class implementing Command that is created through its no-argument
            // constructor.
            String aopClassName = String.valueOf(aopIt.next());

            if (aopClassName.startsWith("-aop:")) {
                String sql =" select code from aop_center where path = '" + aopClassName.trim() + "'  and state = " + ENV_BUBU.AOP_CENTER_STATE_ON ;
                List<JSONObject> list = new CommonDAO("bubu").select(sql);
                if (list != null && list.size() > 0) {
                    String code = list.get(0).getString("AOP_CENTER.CODE");
                    if (code != null) {
                        // Aspect scripts run with no validator bound.
                        executeJsCode(code,apiData,returnData,null);
                    }
                }
                Logger.println(" AopName " , aopClassName);
                Logger.println(" endAop ", apiData,returnData);
                continue;
            }

            // Reflection failures are printed and skipped, so the remaining aspects still run.
            // Exceptions thrown by execute itself reach the constructor's handler.
            try {
                Class c = Class.forName(aopClassName);
                Command cmd = (Command) c.newInstance();
                cmd.execute(apiData,returnData);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    //AopAfter
    private void aspectBackForExecute(APIData apiData,JSONObject commandConfig,ReturnData returnData) throws DataAccessException {

        // Mirrors the front list, but the try also covers the script lookup. Only reflection
        // failures are caught, so a failed aop_center query still propagates.
        JSONArray backAopList = commandConfig.getJSONObject("aop").getJSONArray("back");
        if (null ==backAopList) {
            return;
        }

        Logger.println("\n in backAopList ");
        Iterator aopIt = backAopList.iterator();
        while (aopIt.hasNext()) {
            String aopClassName = String.valueOf(aopIt.next());

            try {
                if (aopClassName.startsWith("-aop:")) {
                    String sql =" select code from aop_center where path = '" + aopClassName.trim() + "'  and state = " + ENV_BUBU.AOP_CENTER_STATE_ON ;
                    List<JSONObject> list = new CommonDAO("bubu").select(sql);
                    if (list != null && list.size() > 0) {
                        String code = list.get(0).getString("AOP_CENTER.CODE");
                        if (code != null) {
                            executeJsCode(code,apiData,returnData,null);
                        }
                    }
                    Logger.println(" AopName " , aopClassName);
                    Logger.println(" endAop ", apiData,returnData);
                    continue;
                }

                Class c = Class.forName(aopClassName);
                Command cmd = (Command) c.newInstance();
                cmd.execute(apiData,returnData);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * A blank or null script does nothing. Each call creates a new engine manager and engine, so
     * script globals do not carry over between steps.
     */
    public void executeJsCode(String code, APIData apiData, ReturnData returnData,ValidateUtil validate) {

        if (code == null || code.trim().equals("")) { return;}
        ScriptEngineManager engineManager = new ScriptEngineManager();
        ScriptEngine engine = engineManager.getEngineByName("nashorn");
        API api = new API();
        SimpleBindings simpleBindings = new SimpleBindings();
        // Scripts change the request and response through these bound objects; nothing is returned
        // from eval.
        simpleBindings.put("$DATA",apiData);
        simpleBindings.put("$DOMAIN",ENV_BUBU.API_DOMAIN);
        simpleBindings.put("$API",api);
        simpleBindings.put("$RETURN",returnData);
        // Only the validation step passes a real ValidateUtil. Aspect, init and execute scripts
        // see $VALIDATE as null.
        simpleBindings.put("$VALIDATE",validate);

        try {
            engine.eval(code,simpleBindings);
        } catch (ScriptException e) {
            // The error JSON written here is replaced by the constructor's handler, which rebuilds
            // it from the same message and sets code 4000.
            returnData.setReturnJSONStr(JsonResultUtil.error("切面执行错误 : " + e.getMessage()));
            throw new RuntimeException("切面执行错误 : " + e.getMessage(), e);
        }
    }

    /**
     * Reloads the enabled service row by request path and runs its INITDATA script. With no
     * matching row or a null script, nothing runs.
     */
    public void initBusi(APIData apiData,ReturnData returnData) throws DataAccessException {
        String sql = "select * from basic_service where abs_url = '" + escapeSql(apiData.getApi()) + "' and state = " + ENV_BUBU.BASIC_SERVICE_STATE_ON;
        try {
            List<JSONObject> result = new CommonDAO("bubu").select(sql);
            if (result.size() > 0) {
                String exe = result.get(0).getString("BASIC_SERVICE.INITDATA");
                if (exe != null) {
                    executeJsCode(exe,apiData,returnData,null);
                }
             }
        } catch (DataAccessException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same lookup as initBusi, but runs the EXECUTE script; this is the only script step shared by
     * both branches.
     */
    public void executeBusi(APIData apiData,ReturnData returnData) throws DataAccessException {
        String sql = "select * from basic_service where abs_url = '" + escapeSql(apiData.getApi()) + "' and state = " + ENV_BUBU.BASIC_SERVICE_STATE_ON;
        try {
            List<JSONObject> result = new CommonDAO("bubu").select(sql);
            if (result.size() > 0) {
                String exe = result.get(0).getString("BASIC_SERVICE.EXECUTE");
                if (exe != null) {
                    executeJsCode(exe,apiData,returnData,null);
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * A null script is skipped here; a blank one is skipped inside executeJsCode.
     */
    public void validateBusi(String code,APIData apiData,ReturnData returnData,ValidateUtil validate) {
        if (code != null) {
            executeJsCode(code,apiData,returnData,validate);
        }
    }

    //转义反斜杠与单引号，防止拼接SQL时注入
    private static String escapeSql(String value) {
        // For example, it's becomes it''s; null is returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
