/*
 * Builds the common report envelope holding the id, the app and device sections, and the crash and
 * stall bases. The crash and stall builders in this package pass an empty object for the base that
 * does not apply.
 */
package xmg.mobilebase.apm.common.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class ContractInfo {
    public static JSONObject buildContractInfo(String id, JSONObject appBase, JSONObject deviceInfo,JSONObject crashInfoBase,JSONObject catonInfoBase){
        JSONObject contractInfo=new JSONObject();
        try{
            contractInfo.put("id",id);
            contractInfo.put("appBase",appBase);
            contractInfo.put("deviceInfo",deviceInfo);
            // Null arguments drop their key, because put with null removes the entry.
            contractInfo.put("crashInfoBase",crashInfoBase);
            contractInfo.put("catonInfoBase",catonInfoBase);
        }catch (JSONException e){
            e.printStackTrace();
        }

        return contractInfo;
    }

}
