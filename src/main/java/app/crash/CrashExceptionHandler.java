/*
 * Logs and reports a JVM crash once, then hands the thread and throwable to the handler it wraps.
 * Before reporting, it marks the APM manager busy and the crash plugin as crashing. The volatile
 * thread id and OOM flag together turn later calls into a log line only.
 */
package app.crash;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Set;

import app.crash.callback.CrashReporter;

import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;
import xmg.mobilebase.apm.crash.data.CrashProcessor;

/**
 * @description 该类负责捕捉java程序crash
 */
public class CrashExceptionHandler implements UncaughtExceptionHandler {
    /**
     * Handler given at construction; it is called only after reporting finishes and only on the
     * reporting path.
     */
    private UncaughtExceptionHandler defaultHandler;
    /**
     * Id of the last thread reported; -1 until the first crash.
     */
    private volatile long lastThreadId = -1;
    /**
     * Once an OutOfMemoryError has been reported, every later uncaught exception from any thread
     * is only logged.
     */
    private volatile boolean isOom = false;
    private Set<CrashReporter> crashCallbacks;

    CrashExceptionHandler(UncaughtExceptionHandler handler, Set<CrashReporter> crashReporters) {
        this.defaultHandler = handler;
        this.crashCallbacks = crashReporters;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ApmManager.getInstance().setBusy(true);
        CrashPlugin.getInstance().markNativeCrashing();
        // A repeat from the same thread, or any crash after an OOM, takes the else branch and
        // never reaches the wrapped handler.
        if (lastThreadId != thread.getId() && !isOom) {
            CrashPlugin.getInstance().collectExtraInfo(ex);
            try {
                String crashClass = ex.getClass().getName();
                // The match is on the exact class name, so subclasses of OutOfMemoryError do not
                // set the flag.
                isOom = "java.lang.OutOfMemoryError".equals(crashClass);
                ApmLog.info("Papm.ExceptionHandler", "uncaughtException is oom: " + isOom);
            } catch (Throwable e) {
                ApmLog.error("Papm.ExceptionHandler", "uncaughtException error", e);
            }
            lastThreadId = thread.getId();
            CrashProcessor.onJvmCrash(thread, ex, crashCallbacks, isOom);

            ApmManager.getInstance().setBusy(false);

            defaultHandler.uncaughtException(thread, ex);
        } else {
            ApmLog.error("Papm.ExceptionHandler", "uncaughtException happen but crashed before, isoom: " + isOom, ex);
        }
    }
}
