/*
 * Builds a caton report as a JSONObject by starting from the object returned by the inherited
 * contract builder and then adding the thread bases, caton items and type as top-level keys.
 */
package xmg.mobilebase.apm.common.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidIssuseInfo extends ContractInfo implements Serializable {
    /**
     * 卡顿信息组装
     */
    public static JSONObject buildAndroidIssuseInfoObject(String id,String type,JSONObject appBaseObject,JSONObject deviceObject,JSONObject catonInfoBase,JSONArray catonItems,JSONArray threadBasesArray){
        // Caton reports leave crashInfoBase as an empty object.
        JSONObject catonObject=buildContractInfo(id,appBaseObject,deviceObject,new JSONObject(),catonInfoBase);
        // If a put throws, the puts after it are skipped; the exception is only printed, and the
        // partly filled object is still returned.
        try{
            catonObject.put("threadBases",threadBasesArray);
            catonObject.put("catonItems",catonItems);
            catonObject.put("type",type);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return catonObject;
    }
}
