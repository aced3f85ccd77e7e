/*
 * Collects device identity and environment values into the deviceInfo JSONObject, logs any
 * JSONException, and returns what was filled.
 */
package xmg.mobilebase.apm.common.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.apm.common.ApmLog;

public class DeviceBase implements Serializable {
    public static JSONObject buildDeviceBase(String deviceId,String androidId,String brand,String model,String rom,String cpuArch,String osVersion,boolean rootFlag,String locale,Float sdCardFreeSize){
        JSONObject object=new JSONObject();
        try {
            object.put("deviceId",deviceId);
            object.put("androidId",androidId);
            object.put("brand",brand);
            object.put("model",model);
            object.put("rom",rom);
            object.put("cpuArch",cpuArch);
            // The osVersion argument is written under the shorter key osVer.
            object.put("osVer",osVersion);
            object.put("rootFlag",rootFlag);
            object.put("locale",locale);
            // Boxed size: a null value drops the key, and NaN or infinity throws and is logged;
            // this is the last put, so nothing after it is skipped.
            object.put("sdCardFreeSize",sdCardFreeSize);

        }catch (JSONException e){
            ApmLog.logError("Papm","buildDeviceBase fail.",e);
        }
        return object;
    }
}
