/*
 * Thin logging helpers; every message goes through logInfo, which logs at info level unless the
 * static disabled flag is set.
 */
package xmg.mobilebase.threadpool;

import androidx.annotation.NonNull;

import log.Logger;

public class ThreadLog {

    static boolean disabled;

    public static void logInfo(@NonNull String tag, @NonNull String msg) {
        if (!disabled) Logger.i(tag, msg);
    }

    /**
     * Compact form: name "load", cost 12 and a type printing as T give "r load c 12 t T".
     */
    public static void logRun(@NonNull String tag, @NonNull String name, @NonNull ThreadType type, long timecost) {
        logInfo(tag, "r " + name + " c " + timecost + " t " + type);
    }

    public static void logSubmit(@NonNull String tag, @NonNull String name, @NonNull ThreadType type) {
        logInfo(tag, "s " + name + " t " + type);
    }
}
