/*
 * Static wrappers over log.Logger that prefix every tag with "Player_" so player logs share a
 * namespace. The deprecated two-argument forms pass the message as is. The three-argument forms
 * put a bracketed topic in front of the message. isDebug reports whether the app is built
 * debuggable.
 */
package xmg.mobilebase.tronplayer.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;

import log.Logger;

public class PlayerLogger {

    private static final String LIB_TAG = "Player";

    @Deprecated
    public static void d(@NonNull String tag, @NonNull String msg) {
        Logger.debug("Player_" + tag, msg);
    }

    @Deprecated
    public static void e(@NonNull String tag, @NonNull String msg) {
        Logger.error("Player_" + tag, msg);
    }

    @Deprecated
    public static void i(@NonNull String tag, @NonNull String msg) {
        Logger.info("Player_" + tag, msg);
    }

    @Deprecated
    public static void v(@NonNull String tag, @NonNull String msg) {
        Logger.verbose("Player_" + tag, msg);
    }

    @Deprecated
    public static void w(@NonNull String tag, @NonNull String msg) {
        Logger.warn("Player_" + tag, msg);
    }

    public static void d(@NonNull String tag, @NonNull String topic, @NonNull String msg) {
        // For example, d("Codec", "42", "ready") logs under tag "Player_Codec" with message
        // "[42]ready". An empty topic still leaves "[]" in front.
        Logger.debug("Player_" + tag, "[" + topic + "]" + msg);
    }

    public static void e(@NonNull String tag, @NonNull String topic, @NonNull String msg) {
        Logger.error("Player_" + tag, "[" + topic + "]" + msg);
    }

    public static void i(@NonNull String tag, @NonNull String topic, @NonNull String msg) {
        Logger.info("Player_" + tag, "[" + topic + "]" + msg);
    }

    public static void v(@NonNull String tag, @NonNull String topic, @NonNull String msg) {
        Logger.verbose("Player_" + tag, "[" + topic + "]" + msg);
    }

    public static void w(@NonNull String tag, @NonNull String topic, @NonNull String msg) {
        Logger.warn("Player_" + tag, "[" + topic + "]" + msg);
    }

    /**
     * Tests the debuggable bit in the application flags. Any exception, such as one from a null
     * context, yields false.
     */
    public static boolean isDebug(Context context) {
        try {
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }

    }
}
