/*
 * Contract for pluggable command steps. DoCloudCommand creates implementations by class name and
 * calls only execute, for front or back aspects, so each implementation needs a public no-argument
 * constructor.
 */
package com.allenor.fw.cmd;

import com.alibaba.fastjson.JSONObject;
import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.common.util.ValidateUtil;
import com.allenor.fw.exception.DataAccessException;
import com.allenor.fw.exception.RuleException;

public interface Command {
    public void main(APIData apiData, ReturnData returnData, Command cmd, JSONObject commandConfig, ValidateUtil validate) throws DataAccessException, RuleException;

    public void initdata(APIData apiData);

    public void validate(APIData apiData, ValidateUtil validate) throws RuleException;

    public void execute(APIData apiData, ReturnData returnData) throws DataAccessException;
}
