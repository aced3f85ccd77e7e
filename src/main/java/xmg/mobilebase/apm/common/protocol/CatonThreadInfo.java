/*
 * Turns one thread's stall sample into a JSONObject: thread id, stack depth, name, stall flag and
 * stack lines. A JSONException is printed and the partial object is returned.
 */
package xmg.mobilebase.apm.common.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatonThreadInfo {
    public static JSONObject build(long threadNo, int stackCount, String threadName,boolean catoned, JSONArray stacks){
        JSONObject threadInfo=new JSONObject();
        try{
            threadInfo.put("threadNo",threadNo);
            threadInfo.put("stackCount",stackCount);
            threadInfo.put("threadName",threadName);
            // Flags whether this thread is the stalled one; the crash thread record uses the key
            // crashed in the same place.
            threadInfo.put("catoned",catoned);
            threadInfo.put("stacks",stacks);

        }catch (JSONException e){
            e.printStackTrace();
        }
        return threadInfo;
    }

}
