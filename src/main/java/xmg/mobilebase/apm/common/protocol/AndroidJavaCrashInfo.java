/*
 * Builds a Java crash report as JSON from the contract envelope, passing the crash base and an
 * empty stall section, then attaching the thread bases and the thread detail arrays.
 */
package xmg.mobilebase.apm.common.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidJavaCrashInfo extends ContractInfo implements Serializable {
    public static JSONObject buildAndroidJavaCrashInfo(String id, JSONObject appBaseInfo, JSONObject deviceInfo,JSONObject crashInfoBase,JSONArray threadBases,JSONArray threadInfos){
        JSONObject crashObject=buildContractInfo(id,appBaseInfo,deviceInfo,crashInfoBase,new JSONObject());
        // A put failure only prints the stack trace, and the caller gets whatever was added before
        // the error.
        try{
            crashObject.put("threadBases",threadBases);
            crashObject.put("threadInfos",threadInfos);
        }catch (JSONException e){
            e.printStackTrace();
        }

        return crashObject;
    }

}
