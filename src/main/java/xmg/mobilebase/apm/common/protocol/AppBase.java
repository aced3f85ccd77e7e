/*
 * Packs app identity, release details, user and the two flags into the flat JSONObject used as a
 * report's appBase section.
 */
package xmg.mobilebase.apm.common.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.apm.common.ApmLog;

public class AppBase implements Serializable {
    public static JSONObject buildAppBase(String bundleId, String platform,
                                          String version, String buildNo, String channel,
                                          String internalNo, String subType,String userId,String appId,boolean pullLiveSign,boolean sign, JSONObject otherData){
        JSONObject object=new JSONObject();
        try {
            // A null string or a null otherData leaves its key out, because JSONObject.put with a
            // null value removes the mapping.
            object.put("bundleId",bundleId);
            object.put("platform",platform);
            object.put("version",version);
            object.put("buildNo",buildNo);
            object.put("channel",channel);
            object.put("internalNo",internalNo);
            object.put("subType",subType);
            object.put("userId",userId);
            object.put("appId",appId);
            object.put("otherData",otherData);
            // appKey is always written as an empty string, whatever the arguments are.
            object.put("appKey", "");
            object.put("pullLiveSign",pullLiveSign);
            // The sign argument is stored under the key userActionSign.
            object.put("userActionSign",sign);

        }catch (JSONException e){
            // Errors are logged, and the object built so far is returned, so callers never receive
            // null.
            ApmLog.logError("Papm","buildAppBase fail",e);
        }
        return object;
    }
}
