/*
 * Flattens crash context into one JSONObject for the crashInfoBase section: process, timings,
 * memory and storage figures, foreground state, logs, thread, exception details, native library
 * info and memory detail. Failures are logged through ApmLog, and the partly built object is still
 * returned.
 */
package xmg.mobilebase.apm.common.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.apm.common.ApmLog;

public class CrashInfoBase implements Serializable {
    /**
     * Null boxed Float or Boolean arguments leave their key out, while the primitive times and the
     * native flag are always written. A NaN or infinite Float makes Android's JSONObject.put
     * throw, which jumps to the catch and skips every key after it.
     */
    public static JSONObject buildCrashInfoBase(String processName,long crashTime,long reportTime,Float freeMemory,Float memorySize,Float freeStorageSize,
                                                Boolean isForeground,String logCat,String liveTime,String crashThreadName,String registerData,String crashType,
                                                String exceptionName,boolean isNativeCrash,String exceptionInfo,String crashNameLabel,String manufacture,String pageLog,String soInfo,String memDetail){
        JSONObject object=new JSONObject();
        try{
            object.put("processName",processName);
            object.put("crashTime",crashTime);
            object.put("reportTime",reportTime);
            object.put("freeMemory",freeMemory);
            object.put("memorySize",memorySize);
            object.put("freeStorageSize",freeStorageSize);
            object.put("isForeground",isForeground);
            object.put("liveTime",liveTime);
            // The logCat argument goes out under the lowercase key logcat.
            object.put("logcat",logCat);
            object.put("crashThreadName",crashThreadName);
            object.put("registerData",registerData);
            object.put("crashType",crashType);
            object.put("exceptionName",exceptionName);
            // isNativeCrash is written under the key nativeCrash.
            object.put("nativeCrash",isNativeCrash);
            object.put("exceptionInfo",exceptionInfo);
            object.put("crashNameLabel",crashNameLabel);
            object.put("pageLog",pageLog);
            object.put("soInfo",soInfo);
            object.put("manufacture",manufacture);
            object.put("memDetail",memDetail);
        }catch (JSONException e){
            ApmLog.logError("Papm","buildCrashInfoBase fail.",e);
        }

        return object;
    }
}
