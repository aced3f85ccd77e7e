/*
 * Hands a reporter implementation to native code at most once. The native init runs under the
 * class lock, and only a true result blocks later injections, so a failed or throwing attempt can
 * be retried.
 */
package xmg.mobilebase.ai.pnn.report;

import androidx.annotation.NonNull;

import log.Logger;

import xmg.mobilebase.ai.interfaces.report.AiReporter;

public class AiReporterJni {
    private static boolean injected = false;
    private static native boolean onInit(@NonNull AiReporter reporter);

    public static synchronized void injectReporter(@NonNull AiReporter reporter) {
        if (!injected) {
            try {
                injected = onInit(reporter);
            } catch (Throwable tr) {
                Logger.error("Ai.AiReporterJni", "init", tr);
            }
            Logger.info("Ai.AiReporterJni", "inject %b", injected);
        }
    }
}
