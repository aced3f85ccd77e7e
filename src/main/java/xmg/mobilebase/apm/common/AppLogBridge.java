/*
 * Delivers log lines to the AppInfoProvider that ApmManager returns from getApmConfig, off the
 * calling thread. Each method fetches the provider once and drops the line silently when it is
 * null. It prefixes the message with the caller's thread id on the calling thread, then posts a
 * Runnable to TaskExecutor's logger handler that makes a single provider call. Because the
 * provider and the prefixed text are captured before posting, a later change of config does not
 * affect lines already posted. The thread id recorded is that of the code that logged, not of the
 * logger thread.
 */
package xmg.mobilebase.apm.common;

import androidx.annotation.NonNull;

import app.monitor.AppInfoProvider;
import app.thread2.TaskExecutor;

public class AppLogBridge {

    /**
     * Called by ApmLog.logInfo while the manager is busy; the provider sees the line at trace
     * level.
     */
    public static void trace(@NonNull final String tag, @NonNull final String msg) {
        final AppInfoProvider appInfoProvider = ApmManager.getInstance().getApmConfig();
        if (appInfoProvider != null) {
            final String msgWithTid = ApmLog.threadPrefix(msg);
            // The provider call runs later on the logger handler's thread, so any exception it
            // throws surfaces there rather than in the caller.
            TaskExecutor.getInstance().getLoggerHandler().post(new Runnable() {
                @Override
                public void run() {
                    appInfoProvider.logTrace(tag, msgWithTid);
                }
            });
        }
    }

    public static void info(@NonNull final String tag, @NonNull final String msg) {
        final AppInfoProvider appInfoProvider = ApmManager.getInstance().getApmConfig();
        if (appInfoProvider != null) {
            final String msgWithTid = ApmLog.threadPrefix(msg);
            TaskExecutor.getInstance().getLoggerHandler().post(new Runnable() {
                @Override
                public void run() {
                    appInfoProvider.logInfo(tag, msgWithTid);
                }
            });
        }
    }


    /**
     * Reached from ApmLog.logError. The throwable object itself is passed to the posted task, not
     * a copy of its text.
     */
    public static void fatal(@NonNull final String tag, @NonNull final String msg, @NonNull final Throwable throwable) {
        final AppInfoProvider appInfoProvider = ApmManager.getInstance().getApmConfig();
        if (appInfoProvider != null) {
            final String msgWithTid = ApmLog.threadPrefix(msg);
            TaskExecutor.getInstance().getLoggerHandler().post(new Runnable() {
                @Override
                public void run() {
                    appInfoProvider.logFatal(tag, msgWithTid, throwable);
                }
            });
        }
    }

    public static void event(@NonNull final String tag, @NonNull final String msg) {
        final AppInfoProvider appInfoProvider = ApmManager.getInstance().getApmConfig();
        if (appInfoProvider != null) {
            final String msgWithTid = ApmLog.threadPrefix(msg);
            TaskExecutor.getInstance().getLoggerHandler().post(new Runnable() {
                @Override
                public void run() {
                    appInfoProvider.logEvent(tag, msgWithTid);
                }
            });
        }
    }

    public static void error(@NonNull final String tag, @NonNull final String msg, @NonNull final Throwable throwable) {
        final AppInfoProvider appInfoProvider = ApmManager.getInstance().getApmConfig();
        if (appInfoProvider != null) {
            final String msgWithTid = ApmLog.threadPrefix(msg);
            TaskExecutor.getInstance().getLoggerHandler().post(new Runnable() {
                @Override
                public void run() {
                    appInfoProvider.logError(tag, msgWithTid, throwable);
                }
            });
        }
    }

    /**
     * Formats the pattern only once a provider exists, so no formatting work is done for a line
     * that would be dropped. A bad pattern becomes "format error" before the thread prefix is
     * added.
     */
    public static void eventFormatted(@NonNull final String tag, @NonNull String msg, @NonNull final Object... args) {
        final AppInfoProvider appInfoProvider = ApmManager.getInstance().getApmConfig();
        if (appInfoProvider != null) {
            msg = ApmLog.formatMessage(msg, args);
            final String msgWithTid = ApmLog.threadPrefix(msg);
            TaskExecutor.getInstance().getLoggerHandler().post(new Runnable() {
                @Override
                public void run() {
                    appInfoProvider.logEvent(tag, msgWithTid);
                }
            });
        }
    }

    /**
     * Reached from ApmLog.logVerbose, so verbose lines arrive at the provider's debug level.
     */
    public static void debug(@NonNull final String tag, @NonNull String msg) {
        final AppInfoProvider appInfoProvider = ApmManager.getInstance().getApmConfig();
        if (appInfoProvider != null) {
            final String msgWithTid = ApmLog.threadPrefix(msg);
            TaskExecutor.getInstance().getLoggerHandler().post(new Runnable() {
                @Override
                public void run() {
                    appInfoProvider.logDebug(tag, msgWithTid);
                }
            });
        }
    }


    /**
     * Reached from ApmLog.logException, which the warn and logThrowable variants with a throwable
     * also use.
     */
    public static void warning(@NonNull final String tag, @NonNull final String msg, @NonNull final Throwable throwable) {
        final AppInfoProvider appInfoProvider = ApmManager.getInstance().getApmConfig();
        if (appInfoProvider != null) {
            final String msgWithTid = ApmLog.threadPrefix(msg);
            TaskExecutor.getInstance().getLoggerHandler().post(new Runnable() {
                @Override
                public void run() {
                    appInfoProvider.logWarning(tag, msgWithTid, throwable);
                }
            });
        }
    }
}
