package xmg.mobilebase.apm.common.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One frame of a reported stack (the "stacks" of CrashThreadInfo).
 */
public class StackBase {

    /**
     * @param frame   the frame's text
     * @param soUuid  build id of the native library of the frame, "" for Java frames
     * @param frameNo position in the stack, from 0
     */
    public static JSONObject buildStackBase(String frame, String soUuid, int frameNo) {
        JSONObject stackBase = new JSONObject();
        try {
            stackBase.put("frameNo", frameNo);
            stackBase.put("frame", frame);
            stackBase.put("soUuid", soUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stackBase;
    }
}
