package anr;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.apm.common.protocol.StackBase;
import xmg.mobilebase.apm.common.protocol.StackFrame;

/**
 * The report form of one native frame: a stack base plus the frame's pc address (hex).
 */
public final class AnrFrameBuilder {
    private AnrFrameBuilder() {
    }

    @NonNull
    public static JSONObject build(@NonNull StackFrame frame) {
        JSONObject json = StackBase.buildStackBase(frame.frame, frame.soUuid == null ? "" : frame.soUuid, frame.frameIndex);
        try {
            json.put("address", Long.toHexString(frame.address));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
