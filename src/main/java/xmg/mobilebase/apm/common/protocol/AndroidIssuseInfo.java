/*
 * Assembles a stall report as JSON: it builds the shared contract envelope with an empty crash
 * section and the given stall base, then adds the thread bases, the stall items and the type
 * string.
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
    public static JSONObject buildAndroidIssuseInfoObject(String id,String type,JSONObject appBaseObject,JSONObject deviceObject,JSONObject catonInfoBaseArray,JSONArray catonItems,JSONArray threadBasesArray){
        // The empty object fills crashInfoBase, so the envelope always carries that key.
        JSONObject catonObject=buildContractInfo(id,appBaseObject,deviceObject,new JSONObject(),catonInfoBaseArray);
        // A JSONException is only printed, and the partly filled object is still returned.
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
