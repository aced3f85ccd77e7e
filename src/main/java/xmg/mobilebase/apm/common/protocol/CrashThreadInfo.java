/*
 * Serializes one thread of a crash dump into a JSONObject: thread id, stack depth, name, whether
 * it crashed and its stack lines. A JSONException is printed and the partial object is returned.
 */
package xmg.mobilebase.apm.common.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashThreadInfo {

    public static JSONObject build(long threadNo, int stackCount, String threadName,boolean crashed, JSONArray stacks){
        JSONObject threadInfo=new JSONObject();
        try{
            threadInfo.put("threadNo",threadNo);
            threadInfo.put("stackCount",stackCount);
            threadInfo.put("threadName",threadName);
            // Same layout as the stall thread record, except that the flag key is crashed.
            threadInfo.put("crashed",crashed);
            threadInfo.put("stacks",stacks);

        }catch (JSONException e){
            e.printStackTrace();
        }
        return threadInfo;
    }

}
