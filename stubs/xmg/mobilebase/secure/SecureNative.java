package xmg.mobilebase.secure;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the secure-info SDK (device fingerprint and encryption in a native library of the maker, not served).
 * Its methods are the SDK's native entry points. The native library is not in this build, so
 * each call fails with UnsatisfiedLinkError, as the SDK's native methods do on a device where the
 * library could not be loaded.
 */
public final class SecureNative {
    private SecureNative() {
    }

    private static UnsatisfiedLinkError absent(String method) {
        return new UnsatisfiedLinkError("secure native library not loaded: " + method);
    }

    public static String getSecureInfo(Context context, Map<String, String> params) {
        throw absent("getSecureInfo");
    }

    public static String getExtraInfo(Context context, Map<String, String> data) {
        throw absent("getExtraInfo");
    }

    public static String getDeviceInfo(Context context, long timestamp) {
        throw absent("getDeviceInfo");
    }
}
