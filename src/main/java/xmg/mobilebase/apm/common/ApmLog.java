package xmg.mobilebase.apm.common;

import androidx.annotation.NonNull;

/**
 * Each level goes to AppLogBridge while ApmManager reports busy, and to PapmLogger otherwise. The
 * bridge names differ: info maps to trace, debug to info, error to fatal, warning to event, fatal
 * to error, verbose to debug and exception to warning.
 */
public class ApmLog {

    public static void logInfo(@NonNull final String tag, @NonNull final String msg) {
        // isBusy is checked on every call, so one caller's messages can go to either sink.
        if (ApmManager.getInstance().isBusy()) {
            AppLogBridge.trace(tag, msg);
        } else {
            PapmLogger.logInfo(tag, msg);
        }
    }

    public static void logDebug(@NonNull final String tag, @NonNull final String msg) {
        if (ApmManager.getInstance().isBusy()) {
            AppLogBridge.info(tag, msg);
        } else {
            PapmLogger.logDebug(tag, msg);
        }
    }

    public static void logError(@NonNull final String tag, @NonNull final String msg, @NonNull final Throwable throwable) {
        if (ApmManager.getInstance().isBusy()) {
            AppLogBridge.fatal(tag, msg, throwable);
        } else {
            PapmLogger.logError(tag, msg, throwable);
        }
    }

    @NonNull
    static String formatMessage(@NonNull final String msg, @NonNull final Object... args) {
        String logMsg;
        try {
            logMsg = String.format(msg, args);
        } catch (Throwable tr) {
            logFatal("Papm", "Log.d format error", tr);
            logMsg = "format error";
        }
        return logMsg;
    }

    public static void logWarning(@NonNull final String tag, @NonNull final String msg) {
        if (ApmManager.getInstance().isBusy()) {
            AppLogBridge.event(tag, msg);
        } else {
            PapmLogger.logWarning(tag, msg);
        }
    }

    public static void logFatal(@NonNull final String tag, @NonNull final String msg, @NonNull final Throwable throwable) {
        if (ApmManager.getInstance().isBusy()) {
            AppLogBridge.error(tag, msg, throwable);
        } else {
            PapmLogger.logFatal(tag, msg, throwable);
        }
    }

    /**
     * When busy, formatting still runs on the calling thread, inside AppLogBridge, before the
     * post.
     */
    public static void logFormatted(@NonNull final String tag, @NonNull final String msg, @NonNull final Object... args) {
        if (ApmManager.getInstance().isBusy()) {
            AppLogBridge.eventFormatted(tag, msg, args);
        } else {
            PapmLogger.logFormatted(tag, msg, args);
        }
    }

    public static void logVerbose(@NonNull final String tag, @NonNull final String msg) {
        if (ApmManager.getInstance().isBusy()) {
            AppLogBridge.debug(tag, msg);
        } else {
            PapmLogger.logVerbose(tag, msg);
        }
    }

    public static void logException(@NonNull final String tag, @NonNull final String msg, @NonNull final Throwable throwable) {
        if (ApmManager.getInstance().isBusy()) {
            AppLogBridge.warning(tag, msg, throwable);
        } else {
            PapmLogger.logException(tag, msg, throwable);
        }
    }

    // Prefixes the message with the id of the calling thread.
    static String threadPrefix(@NonNull final String msg) {
        return Thread.currentThread().getId() + "-" + msg;
    }
}
