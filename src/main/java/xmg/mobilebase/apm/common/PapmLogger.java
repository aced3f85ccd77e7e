/*
 * Forwards log messages to the host's AppInfoProvider, taken from ApmManager on each call, after
 * running every message through ApmLog.decorate; with no provider set, the message is dropped. The
 * method names do not match the provider methods they call: info goes to logTrace, debug to
 * logInfo, error to logFatal, warning and formatted messages to logEvent, fatal to logError,
 * verbose to logDebug and exception to logWarning.
 */
package xmg.mobilebase.apm.common;

import androidx.annotation.NonNull;

import app.monitor.AppInfoProvider;

class PapmLogger {
    public static void logInfo(@NonNull String tag, @NonNull String msg) {
        // The provider is looked up on every call, so one set after startup is used from then on.
        AppInfoProvider apmConfig = ApmManager.getInstance().getApmConfig();
        if (apmConfig != null) {
            apmConfig.logTrace(tag, ApmLog.decorate(msg));
        }
    }

    public static void logDebug(@NonNull String tag, @NonNull String msg) {
        AppInfoProvider apmConfig = ApmManager.getInstance().getApmConfig();
        if (apmConfig != null) {
            apmConfig.logInfo(tag, ApmLog.decorate(msg));
        }
    }

    public static void logError(@NonNull String tag, @NonNull String msg, @NonNull Throwable throwable) {
        AppInfoProvider apmConfig = ApmManager.getInstance().getApmConfig();
        if (apmConfig != null) {
            apmConfig.logFatal(tag, ApmLog.decorate(msg), throwable);
        }
    }

    public static void logWarning(@NonNull String tag, @NonNull String msg) {
        AppInfoProvider apmConfig = ApmManager.getInstance().getApmConfig();
        if (apmConfig != null) {
            apmConfig.logEvent(tag, ApmLog.decorate(msg));
        }
    }

    public static void logFatal(@NonNull String tag, @NonNull String msg, @NonNull Throwable throwable) {
        AppInfoProvider apmConfig = ApmManager.getInstance().getApmConfig();
        if (apmConfig != null) {
            apmConfig.logError(tag, ApmLog.decorate(msg), throwable);
        }
    }

    public static void logFormatted(@NonNull String tag, @NonNull String format, @NonNull Object... args) {
        AppInfoProvider apmConfig = ApmManager.getInstance().getApmConfig();
        if (apmConfig != null) {
            // The arguments are formatted into the message first, then the result is decorated.
            apmConfig.logEvent(tag, ApmLog.decorate(ApmLog.format(format, args)));
        }
    }

    public static void logVerbose(@NonNull String tag, @NonNull String msg) {
        AppInfoProvider apmConfig = ApmManager.getInstance().getApmConfig();
        if (apmConfig != null) {
            apmConfig.logDebug(tag, ApmLog.decorate(msg));
        }
    }

    public static void logException(@NonNull String tag, @NonNull String msg, @NonNull Throwable throwable) {
        AppInfoProvider apmConfig = ApmManager.getInstance().getApmConfig();
        if (apmConfig != null) {
            apmConfig.logWarning(tag, ApmLog.decorate(msg), throwable);
        }
    }
}
