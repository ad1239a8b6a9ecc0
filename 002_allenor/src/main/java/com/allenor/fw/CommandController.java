/*
 * Routes one API call to an executor. It looks up the enabled service row joined with its detail
 * row for the requested path. If the detail's source equals "cloud" in any case, a DoCloudCommand
 * is built from that row; otherwise a DoJVMCommand is built. Both write into the ReturnData passed
 * in, which is returned once the constructor has finished.
 */
package com.allenor.fw;

import com.alibaba.fastjson.JSONObject;
import com.allenor.ENV_BUBU;
import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.common.logger.Logger;
import com.allenor.common.util.StrUtil;
import com.allenor.dao.CommonDAO;
import com.allenor.fw.exception.DataAccessException;

import java.util.List;

public class CommandController {

    public ReturnData call(APIData apiData) {
        // Supplies a fresh ReturnData, so the caller only gets results through the returned
        // object.
        return call(apiData, new ReturnData());
    }

    public ReturnData call(APIData apiData, ReturnData returnData) {
        // If no enabled service matches or the query fails, this is an empty object, so the source
        // is null and the local JVM path is taken.
        JSONObject configJSON = getConfigJSON(apiData.getApi());

        String commandSource = (String) configJSON.get("API_DETAIL.SOURCE");
        if (StrUtil.isNotNull(commandSource) && commandSource.equalsIgnoreCase("cloud")) {
            Logger.println(" apiType ", " in cloud ");
            // The object is built only for its side effects; its constructor does all the work and
            // fills returnData.
            new DoCloudCommand(apiData, returnData, configJSON);
        }
        else {
            Logger.println(" apiType ", " in localhost ");
            new DoJVMCommand(apiData, returnData);
        }

        return returnData;
    }

    private JSONObject getConfigJSON(String api) {
        JSONObject jsonObject = new JSONObject();
        String sql = "select basic_service.*,api_detail.create_type,api_detail.source " +
                "  from basic_service,api_detail where basic_service.service_id = api_detail.service_id and basic_service.abs_url = '" + escapeSql(api) + "' and basic_service.state = " + ENV_BUBU.BASIC_SERVICE_STATE_ON;

        try
        {
            CommonDAO commonDAO = new CommonDAO("bubu");
            List<JSONObject> result = commonDAO.select(sql);
            // Only the first matching row is used, even if several services share the path.
            if (result.size() <= 0)
            {
                return jsonObject;
            }
            return result.get(0);
        }
        catch (DataAccessException e)
        {
            e.printStackTrace();
            return jsonObject;
        }


    }

    //转义反斜杠与单引号，防止拼接SQL时注入
    private static String escapeSql(String value) {
        // Null passes through unchanged. For example, a'b becomes a''b and a\b becomes a\\b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
