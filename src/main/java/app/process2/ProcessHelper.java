/*
 * Forwards process and build queries to one lazily created ProcessChecker held in a static cache,
 * which every query method shares. The cache is first read without a lock and only filled under
 * the class lock.
 */
package app.process2;

import androidx.annotation.NonNull;

import services.Services;
import xmg.mobilebase.event.EventCenter;

public class ProcessHelper {
    private static ProcessChecker cachedChecker;

    // Prefers the checker class registered with the event center, falls back to the service loader.
    private static ProcessChecker getChecker() {
        // A local copy keeps the unlocked fast path to a single read of the field.
        ProcessChecker checker = ProcessHelper.cachedChecker;

        if (checker != null) {
            return checker;
        }

        synchronized (ProcessHelper.class) {
            // Checked again under the lock because another thread may have filled the cache
            // meanwhile.
            if (ProcessHelper.cachedChecker == null) {
                Class checkerClass = EventCenter.getInstance().checkerClass;

                if (checkerClass != null) {
                    try {
                        // Needs an accessible no-argument constructor; any failure is printed and
                        // falls through to the service loader.
                        ProcessHelper.cachedChecker = (ProcessChecker) checkerClass.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (ProcessHelper.cachedChecker == null) {
                    // If this also yields null, the cache stays empty and the next call repeats
                    // the lookup.
                    ProcessHelper.cachedChecker = Services.load(ProcessChecker.class);
                }
            }

            return ProcessHelper.cachedChecker;
        }
    }

    public static boolean isProcessNamed(String processName) {
        return getChecker().isProcessNamed(processName);
    }

    public static boolean isDebuggable() {
        return getChecker().isDebuggable();
    }

    public static boolean isMainProcess() {
        return getChecker().isMainProcess();
    }

    public static boolean isWhitelisted(@NonNull String content) {
        return getChecker().isWhitelisted(content);
    }
}
