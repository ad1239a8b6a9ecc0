/*
 * Runs a local API call inside the constructor: the API path is mapped to a class under
 * ENV_BUBU.COMMAND_PACKAGE and instantiated through its no-argument constructor, then validate,
 * initdata and execute are called in that order on the same APIData and ReturnData. The final JSON
 * is built by ConfigVarUtil. Any exception instead sets code 4000, the message and an error JSON
 * on returnData.
 */
package com.allenor.fw;

import com.allenor.ENV_BUBU;
import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.common.util.JsonResultUtil;
import com.allenor.common.util.StrUtil;
import com.allenor.common.util.ValidateUtil;
import com.allenor.fw.cmd.Command;
import com.allenor.fw.cmd.ConfigVarUtil;
import com.allenor.fw.exception.RuleException;

/**
 * @Description: 本地 API: 按路径反射 com.bubu 下的 Command 执行 (/demo/Hello -> com.bubu.demo.Hello)
 */
public class DoJVMCommand {

    public DoJVMCommand(APIData apiData, ReturnData returnData) {
        try {
            String className = ENV_BUBU.COMMAND_PACKAGE + apiData.getApi().replace("/", ".");
            Command cmd = (Command) Class.forName(className).getDeclaredConstructor().newInstance();
            ValidateUtil validate = new ValidateUtil();
            cmd.validate(apiData, validate);
            if (validate.hasError()) {
                RuleException e = new RuleException();
                e.setErrColl(validate.getErrors());
                throw e;
            }
            cmd.initdata(apiData);
            cmd.execute(apiData, returnData);
            returnData.setReturnJSONStr(new ConfigVarUtil(apiData, returnData, null).getReturnJSONWithOutConfig());
        } catch (Exception e) {
            returnData.setCode("4000");
            // A RuleException, including DataAccessException, reports its collected messages
            // joined by commas; any other exception reports its own message.
            String errorMessage = e instanceof RuleException ? StrUtil.strCollToStr(((RuleException) e).getErrColl(), ",") : e.getMessage();
            returnData.setMsg(errorMessage);
            returnData.setReturnJSONStr(JsonResultUtil.error(errorMessage));
            e.printStackTrace();
        }
    }
}
