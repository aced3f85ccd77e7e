/*
 * Routes each log call to one of two sinks, depending on whether ApmManager reports itself busy.
 * When it is busy, the message goes to AppLogBridge, which hands it to the app's info provider on
 * a logger thread; otherwise it goes straight to PapmLogger. The level methods make that choice on
 * every call, so the same call can reach different sinks over time. The short-named entry points
 * further down only relabel or reshape their arguments and then delegate to one level method. The
 * helpers build the thread-prefixed and formatted strings that AppLogBridge sends on.
 */
package xmg.mobilebase.apm.common;

import androidx.annotation.NonNull;

public class ApmLog {

    /**
     * When busy, info lines reach the provider through AppLogBridge.trace, which calls logTrace.
     * Each level method pairs with its own bridge method, so check the pairing before renaming
     * either side.
     */
    public static void logInfo(@NonNull final String tag, @NonNull final String msg) {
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

    /**
     * Falls back to the fixed text "format error" when String.format throws, for example for "%d"
     * given the string "x". The failure is logged through logFatal, which never formats, so a bad
     * pattern cannot loop back into this method.
     */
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
        // For a thread with id 42 and the message "ready", this yields "42-ready".
        return Thread.currentThread().getId() + "-" + msg;
    }

    // The short names the APM files call; each is one of the levels above.

    public static void info(@NonNull final String tag, @NonNull final String msg) {
        logInfo(tag, msg);
    }

    public static void i(@NonNull final String tag, @NonNull final String msg) {
        logInfo(tag, msg);
    }

    public static void log(@NonNull final String tag, @NonNull final String msg) {
        logInfo(tag, msg);
    }

    public static void debug(@NonNull final String tag, @NonNull final String msg) {
        logDebug(tag, msg);
    }

    /**
     * Keeps the debug level but folds the throwable into the text, appending its full stack trace
     * after a space, since logDebug takes no throwable.
     */
    public static void d(@NonNull final String tag, @NonNull final String msg, @NonNull final Throwable throwable) {
        logDebug(tag, msg + " " + android.util.Log.getStackTraceString(throwable));
    }

    public static void warn(@NonNull final String tag, @NonNull final String msg) {
        logWarning(tag, msg);
    }

    public static void warn(@NonNull final String tag, @NonNull final String msg, @NonNull final Throwable throwable) {
        logException(tag, msg, throwable);
    }

    /**
     * Like error(tag, msg) below, this lands at warning level, not at an error level.
     */
    public static void f(@NonNull final String tag, @NonNull final String msg) {
        logWarning(tag, msg);
    }

    public static void error(@NonNull final String tag, @NonNull final String msg) {
        logWarning(tag, msg);
    }

    public static void error(@NonNull final String tag, @NonNull final String msg, @NonNull final Throwable throwable) {
        logError(tag, msg, throwable);
    }

    public static void errorWithThrowable(@NonNull final String tag, @NonNull final String msg, @NonNull final Throwable throwable) {
        logError(tag, msg, throwable);
    }

    public static void logThrowable(@NonNull final String tag, @NonNull final String msg, @NonNull final Throwable throwable) {
        logException(tag, msg, throwable);
    }

    /**
     * Does not treat msg as a format pattern; the arguments are only appended in array form, so
     * ("sent", 3, "ok") gives "sent [3, ok]" at warning level.
     */
    public static void errorWithArgs(@NonNull final String tag, @NonNull final String msg, @NonNull final Object... args) {
        logWarning(tag, msg + " " + java.util.Arrays.toString(args));
    }

    /**
     * Gives the same result as formatMessage, including the "format error" fallback.
     */
    @NonNull
    static String format(@NonNull final String msg, @NonNull final Object... args) {
        return formatMessage(msg, args);
    }

    /**
     * The form every line takes on its way to the provider: the calling thread's id first.
     */
    @NonNull
    static String decorate(@NonNull final String msg) {
        return threadPrefix(msg);
    }
}
