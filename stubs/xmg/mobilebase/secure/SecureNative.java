package xmg.mobilebase.secure;

import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the secure-info SDK (device fingerprint and encryption in a native library of the maker, not served).
 * Its methods are the SDK's native entry points. The native library is not in this build, so each
 * answers a plain, unencrypted string made from its arguments (no cipher): getSecureInfo and
 * getExtraInfo the given map as a JSON object, getDeviceInfo the timestamp in decimal. The app's own
 * code then goes on to the server and its callbacks.
 */
public final class SecureNative {
    private SecureNative() {
    }

    public static String getSecureInfo(Context context, Map<String, String> params) {
        return new JSONObject(params).toString();
    }

    public static String getExtraInfo(Context context, Map<String, String> data) {
        return new JSONObject(data).toString();
    }

    public static String getDeviceInfo(Context context, long timestamp) {
        return String.valueOf(timestamp);
    }
}
