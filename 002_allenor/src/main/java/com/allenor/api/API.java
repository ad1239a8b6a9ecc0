/*
 * Packs a request into an APIData and runs it through a new APIController on every call. The Map
 * overload leaves call ID and caller empty and sets isAuth to 0, so no permission check runs; the
 * other overload takes all three from its caller.
 */
package com.allenor.api;

import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.fw.exception.RuleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class API {


    public ReturnData call(String api, Map data) throws RuleException {

        APIData apiData = new APIData();

        apiData.setApi(api);

        apiData.setCallID("");

        apiData.setCaller("");

        setMapKeyUpperCase(data);

        apiData.setData(data);

        apiData.setIsAuth(0);

        return call(apiData);
    }


    public ReturnData call(String api, String callID, String caller, HashMap data, int isAuth) throws RuleException {

        APIData apiData = new APIData();

        apiData.setApi(api);

        apiData.setCallID(callID);

        apiData.setCaller(caller);

        setMapKeyUpperCase(data);

        apiData.setData(data);

        apiData.setIsAuth(isAuth);

        return call(apiData);
    }




    public ReturnData call(APIData apiData) throws RuleException {

        APIController apiController = new APIController();

        return apiController.run(apiData);
    }




    /**
     * Adds an upper-cased copy of each key whose upper-case form has no non-null value, keeping
     * the original keys; e.g. {name=a, AGE=3} gains NAME=a. Keys are gathered before any put so
     * the entry-set iterator is not disturbed. Keys must be Strings.
     */
    public static void setMapKeyUpperCase(Map map) {

        List<String> list = new ArrayList<>();

        Iterator keySet = map.entrySet().iterator();

        while (keySet.hasNext()) {

            Map.Entry<String, String> entry = (Map.Entry<String, String>) keySet.next();

            if (map.get(entry.getKey().toUpperCase()) == null) {

                list.add(entry.getKey());

            }
        }

        for (String key : list) {

            map.put(key.toUpperCase(), map.get(key));

        }

    }


}
