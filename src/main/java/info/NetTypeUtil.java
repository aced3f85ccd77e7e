package info;

import android.text.TextUtils;

/**
 * The device's own HTTP user agent, to which the app appends its version and channel.
 */
public final class NetTypeUtil {
    private NetTypeUtil() {
    }

    /**
     * The system's default agent (the "http.agent" property, e.g. "Dalvik/2.1.0 (Linux; U;
     * Android 15; ...)"); empty when the system sets none.
     */
    public static String getBaseUserAgent() {
        String agent = System.getProperty("http.agent");
        return TextUtils.isEmpty(agent) ? "" : agent;
    }
}
