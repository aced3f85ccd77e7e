package xmg.mobilebase.apm.common.utils;

import androidx.annotation.NonNull;

import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.NativeLoader;

public class LogUtil {

    /**
     * Reads the log through native code; returns an empty string when the native library is not ready.
     */
    @NonNull
    public static String getLogOrEmpty(@NonNull String type, int count, char sep) {
        // A native method cannot be called before its library is loaded, so this check comes
        // first.
        if (!NativeLoader.isLoaded()) {
            ApmLog.info("Papm.LogcatUtil", "init fail");
            return "";
        }
        return getLog(type, count, sep);
    }

    @NonNull
    private static native String getLog(@NonNull String type, int count, char sep);
}
