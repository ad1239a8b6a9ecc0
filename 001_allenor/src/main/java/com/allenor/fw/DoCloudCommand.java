/*
 * Runs one configured API request through its validation, init, execution and aspect stages, then
 * writes the reply JSON into the given ReturnData. The constructor does all the work and picks one
 * of two paths by CREATE_TYPE. The configured path runs the CommonPublic steps between the
 * basic_service scripts and the aspects named in the config's "aop" object. The "逻辑api" path runs
 * only the scripts and the aop_center aspects stored for the API id. Scripts run in Nashorn with
 * the request, reply, session and validator bound, and any Exception becomes a code "4000" error
 * reply.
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
import com.allenor.session.Session;

import java.util.Iterator;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

/**
 * @Description:命令执行
 */
public class DoCloudCommand {
    /**
     * Every stage mutates apiData and returnData in place, so later stages see what earlier ones
     * changed. On return, returnData holds either the built reply or an error reply.
     */
    public DoCloudCommand(APIData apiData,ReturnData returnData,JSONObject configJSON) {
        try {
        	// If CREATE_TYPE is absent, get returns null and this throws NullPointerException,
        	// which the catch below turns into a 4000 reply.
        	boolean ifExecuteApi = configJSON.get("API_DETAIL.CREATE_TYPE").equals("逻辑api");
			// CONFIG_DATA is a JSON string holding the command config, including the "aop" object
			// that the configured-path aspect methods read.
			JSONObject commandJsonObject = (JSONObject) JSONObject.parse((String)configJSON.get("BASIC_SERVICE.CONFIG_DATA"));
			// VALIDATE holds script source for validateBusi. When it is null, no validation script
			// runs.
			String validateCode = (String)configJSON.get("BASIC_SERVICE.VALIDATE");
			String apiId = configJSON.getString("BASIC_SERVICE.API_DETAIL_ID");
			// Built before any stage runs but read only at the very end, after every stage has
			// finished.
			ConfigVarUtil configVarUtil = new ConfigVarUtil(apiData,returnData,commandJsonObject);
			Logger.println(" apiCreateType ",configJSON.get("API_DETAIL.CREATE_TYPE"));
			ValidateUtil validate = new ValidateUtil();
			if(!ifExecuteApi) {
				// An empty CONFIG_DATA object is rejected at once, before any validation or script
				// runs, with a RuleException carrying this single message.
				if(commandJsonObject.size() == 0)
				{
					validate.addError("非有效请求,请确认拼写正确且服务处于开启状态！");
					RuleException e = new RuleException();
					e.setErrColl(validate.getErrors());
					throw e;
				}
				Logger.println(" before publicValidate ",apiData);
				// The public rules and the VALIDATE script both add to the same ValidateUtil, and
				// errors are checked once after both, so messages from both can be reported
				// together.
				CommonPublic.publicValidate(apiData, validate, commandJsonObject);
				Logger.println(" before executeValidate ",apiData,returnData);
				validateBusi(validateCode, apiData, returnData, validate);
				if (validate.hasError()) {
					Logger.println(" catch error ! ErrorsInfo ", validate.getErrors());
					Logger.println(" in validateArea ",apiData, returnData);
					RuleException e = new RuleException();
					e.setErrColl(validate.getErrors());
					throw e;
				}
				Logger.println(" before publicInitData ",apiData);
				// Stage order on this path is public init, INITDATA script, front aspects, public
				// execute, EXECUTE script, back aspects. Front aspects therefore see initialized
				// data, and back aspects see the executed result.
				CommonPublic.publicInitData(apiData, commandJsonObject);
				Logger.println(" after publicInitData ",apiData);
				initBusi(apiData,returnData);
				Logger.println(" after initExecute ", apiData, returnData);
				aspectFrontForExecute(apiData,commandJsonObject,returnData);
				CommonPublic.publicExecute(apiData, commandJsonObject, returnData);
				Logger.println(" after sqlExecute ",apiData, returnData);
				executeBusi(apiData,returnData);
				Logger.println(" after busiExecute ",apiData, returnData);
				aspectBackForExecute(apiData,commandJsonObject,returnData);
				returnData.setReturnJSONStr(configVarUtil.getReturnJSON());
			}
			else {
				// Unlike the configured path, there is no empty-config check and no CommonPublic
				// step. Aspects come from aop_center rows keyed by the API id.
				validateBusi(validateCode, apiData, returnData, validate);
				if (validate.hasError()) {
					Logger.println(" catch error ! ErrorsInfo ", validate.getErrors());
					Logger.println(" in validateArea ",apiData, returnData);
					RuleException e = new RuleException();
					e.setErrColl(validate.getErrors());
					throw e;
				}
				initBusi(apiData,returnData);
				Logger.println(" after initData ",apiData, returnData);
				aspectFrontForExecute_ExecuteApi(apiData,returnData,apiId);
				executeBusi(apiData,returnData);
				aspectBackForExecute_ExecuteApi(apiData,returnData,apiId);
				Logger.println(" after busiExecute ",apiData, returnData);
				returnData.setReturnJSONStr(configVarUtil.getReturnJSONWithOutConfig());
			}
        } catch (Exception e) {
            returnData.setCode("4000");
            String errorMessage = "";
            // For these types, the message list from getErrColl is joined with commas, so
            // ["a","b"] becomes "a,b". Any other exception supplies its own message.
            if (e instanceof RuleException || e instanceof DataAccessException) {
                errorMessage = StrUtil.strCollToStr(((RuleException) e).getErrColl(), ",");
            } else {
                errorMessage = e.getMessage();
            }
            returnData.setMsg(errorMessage);
            // The code, the msg field and the reply JSON all carry the same error text.
            returnData.setReturnJSONStr(JsonResultUtil.error(errorMessage));
            e.printStackTrace();
        }
    }

	/**
	 * Runs each entry of aop.front in list order; a missing "front" array means nothing runs. A
	 * config without an "aop" object makes getJSONObject return null, and the call throws
	 * NullPointerException. Reflection failures are printed and skipped, so later aspects still
	 * run.
	 */
	private void aspectFrontForExecute(APIData apiData, JSONObject commandJsonObject,ReturnData returnData) throws DataAccessException {

		JSONArray frontAopList = commandJsonObject.getJSONObject("aop").getJSONArray("front");
		if(null == frontAopList)
		{
			return;
		}
		Logger.println("\n in frontAopList ");
		Iterator<Object> aopIt = frontAopList.iterator();
		while(aopIt.hasNext())
		{
			String aopClassName = String.valueOf(aopIt.next());
			// "-aop:" entries are script aspects stored in aop_center; anything else is a Command class name
			if(aopClassName.startsWith("-aop:")) {
				// The path compared is the whole trimmed entry, "-aop:" prefix included, and only
				// rows in the ON state match.
				String sql = " select code from aop_center where path = '" + aopClassName.trim() +"'  and state = " + ENV_BUBU.AOP_CENTER_STATE_ON;
				List<JSONObject> list = new CommonDAO("bubu").select("aop_center", sql, "aspectFrontForExecute",ENV_BUBU.EASY_CACHE);
				// Only the first matching row's code runs. With no row, nothing runs, but the
				// aspect is still logged.
				if (list != null && list.size() > 0) {
					String code = list.get(0).getString("AOP_CENTER.CODE");
					if(code != null) {
						executeJsCode(code,apiData,returnData,null);
					}
				}
				Logger.println(" AopName ",aopClassName);
				Logger.println(" endAop ", apiData, returnData);
			}else {
				try {
					// The class needs a no-argument constructor. A class that is not a Command
					// throws ClassCastException, which is not caught here and so fails the whole
					// request.
					Command cmd = (Command) Class.forName(aopClassName).newInstance();
					cmd.execute(apiData, returnData);
				}
				catch (InstantiationException e) {
					e.printStackTrace();
				}
				catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Same as the front pass, but over aop.back and run after the EXECUTE script.
	 */
	private void aspectBackForExecute(APIData apiData, JSONObject commandJsonObject,ReturnData returnData) throws DataAccessException {

		JSONArray backAopList = commandJsonObject.getJSONObject("aop").getJSONArray("back");
		if(null == backAopList)
		{
			return;
		}
		Logger.println("\n in backAopList ");
		Iterator<Object> aopIt = backAopList.iterator();
		while(aopIt.hasNext())
		{
			String aopClassName = String.valueOf(aopIt.next());

			try {
				if(aopClassName.startsWith("-aop:")) {
					String sql = " select code from aop_center where path = '" + aopClassName.trim() +"'  and state = " + ENV_BUBU.AOP_CENTER_STATE_ON;
					List<JSONObject> list = new CommonDAO("bubu").select("aop_center", sql, "aspectBackForExecute",ENV_BUBU.EASY_CACHE);
					if (list != null && list.size() > 0) {
						String code = list.get(0).getString("AOP_CENTER.CODE");
						if(code != null) {
							executeJsCode(code,apiData,returnData,null);
						}
					}
					Logger.println(" AopName ",aopClassName);
					Logger.println(" endAop ", apiData, returnData);
				}else {
					Command cmd = (Command) Class.forName(aopClassName).newInstance();
					cmd.execute(apiData, returnData);
				}
			}
			catch (InstantiationException e) {
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Runs the code of every active 'front' row for this API id, in the order the DAO returns
	 * them, not just the first row.
	 */
	private void aspectFrontForExecute_ExecuteApi(APIData apiData,ReturnData returnData,String apiId) throws DataAccessException {

		Logger.println("\n in frontAopList ");
		String sql = " select code from aop_center where api_detail_id = " + apiId +"  and state = " + ENV_BUBU.AOP_CENTER_STATE_ON  + " and type = " + "'front' ";
		List<JSONObject> list = new CommonDAO("bubu").select("aop_center", sql, "aspectFrontForExecute_ExecuteApi",ENV_BUBU.EASY_CACHE);
		if (list != null && list.size() > 0) {
			for(JSONObject jsonObject:list) {
				String code = jsonObject.getString("AOP_CENTER.CODE");
				if(code != null) {
					executeJsCode(code,apiData,returnData,null);
				}
				Logger.println(" AopName ",jsonObject.getString("AOP_CENTER.PATH"));
				Logger.println(" endAop ", apiData, returnData);
			}
		}
	}
	/**
	 * Same as the front variant, but for rows of type 'back', run after the EXECUTE script.
	 */
	private void aspectBackForExecute_ExecuteApi(APIData apiData, ReturnData returnData,String apiId) throws DataAccessException {

		Logger.println("\n in backAopList ");
		String sql = " select code from aop_center where api_detail_id = " + apiId +"  and state = " + ENV_BUBU.AOP_CENTER_STATE_ON  + " and type = " + "'back' ";
		List<JSONObject> list = new CommonDAO("bubu").select("aop_center", sql, "aspectBackForExecute_ExecuteApi",ENV_BUBU.EASY_CACHE);
		if (list != null && list.size() > 0) {
			for(JSONObject jsonObject:list) {
				String code = jsonObject.getString("AOP_CENTER.CODE");
				if(code != null) {
					executeJsCode(code,apiData,returnData,null);
				}
				Logger.println(" AopName ",jsonObject.getString("AOP_CENTER.PATH"));
				Logger.println(" endAop ", apiData, returnData);
			}
		}
	}

    /**
     * Null or blank code does nothing. Each call builds a new engine and bindings, so scripts
     * share no globals and pass results only through the bound objects. $DATA is the whole
     * APIData, while $data is only its getData() value.
     */
    public void executeJsCode(String code,APIData apiData,ReturnData returnData,ValidateUtil validate) {
        if(code!=null && !code.trim().equals("")) {
			ScriptEngineManager engineManager = new ScriptEngineManager();
			ScriptEngine engine = engineManager.getEngineByName("nashorn");
			API api = new API();
			// The session is looked up by the request's bubu id.
			Session bubuSession = new Session(apiData.getBubuID());
			SimpleBindings simpleBindings = new SimpleBindings();

			simpleBindings.put("$DATA",apiData);
			simpleBindings.put("$DOMAIN", ENV_BUBU.API_DOMAIN);
			simpleBindings.put("$API",api);
			simpleBindings.put("$RETURN",returnData);
			// validate is null for every script except the VALIDATE one, so $VALIDATE and
			// $validate are null there.
			simpleBindings.put("$VALIDATE",validate);
			simpleBindings.put("$SESSION",bubuSession);
			simpleBindings.put("$COOKIE",apiData.getCookie());

			simpleBindings.put("$data",apiData.getData());
			simpleBindings.put("$cookie",apiData.getCookie());
			simpleBindings.put("$session",bubuSession);
			simpleBindings.put("$return",returnData);
			simpleBindings.put("$api",api);
			simpleBindings.put("$domain",ENV_BUBU.API_DOMAIN);
			simpleBindings.put("$validate",validate);

			System.out.println(bubuSession.get("UID" ));
			System.out.println(JSONObject.toJSONString(bubuSession));

			try {
				// The bindings serve as the script's engine scope, so each $ name is a global
				// inside the script.
				engine.eval(code,simpleBindings);
			} catch (ScriptException e) {
				// A script error ends the request: the constructor's catch answers 4000 with this message.
				returnData.setReturnJSONStr(JsonResultUtil.error("切面执行错误 : " + e.getMessage()));
				throw new RuntimeException("切面执行错误 : " + e.getMessage(), e);
			}


		}
    }

	/**
	 * Reads the active basic_service row for this API path and runs its INITDATA script. No row
	 * means nothing runs. A DataAccessException is printed and thrown on, so the request fails.
	 */
	public void initBusi(APIData apiData,ReturnData returnData) throws DataAccessException {
		String sql = "select * from basic_service where abs_url = '"+ escapeSql(apiData.getApi()) +"' and state = " + ENV_BUBU.BASIC_SERVICE_STATE_ON ;
		try {
			List<JSONObject> result = new CommonDAO("bubu").select("basic_service", sql, apiData.getApi(),ENV_BUBU.EASY_CACHE);
			// Only the first matching row is used.
			if(result.size()>0) {
				String exe = result.get(0).getString("BASIC_SERVICE.INITDATA");
				if(exe!=null) {
					executeJsCode(exe,apiData,returnData,null);
				}
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Runs the EXECUTE script of the same active basic_service row that initBusi reads. No row
	 * means nothing runs, and a DataAccessException is printed and rethrown.
	 */
	public void executeBusi(APIData apiData,ReturnData returnData) throws DataAccessException {
		String sql = "select * from basic_service where abs_url = '"+ escapeSql(apiData.getApi()) +"' and state = " + ENV_BUBU.BASIC_SERVICE_STATE_ON ;
		try {
			List<JSONObject> result = new CommonDAO("bubu").select("basic_service", sql, apiData.getApi(),ENV_BUBU.EASY_CACHE);
			if(result.size()>0) {
				String exe = result.get(0).getString("BASIC_SERVICE.EXECUTE");
				if(exe!=null) {
					executeJsCode(exe,apiData,returnData,null);
				}
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * The ValidateUtil is bound so the script can record errors. The constructor checks hasError
	 * afterward, since a script adding errors does not stop anything by itself.
	 */
	public void validateBusi(String code,APIData apiData,ReturnData returnData,ValidateUtil validate){
		if(code!=null) {
			executeJsCode(code,apiData,returnData,validate);
		}
	}

	// escapes a value for use inside a single-quoted SQL literal
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		// For example, O'Brien becomes O''Brien and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
