package com.melvetor.bg.mbasic.goldfinger;

import java.util.Map;

/**
 * The keep-alive assistant ("gold finger"): it walks the system settings for the user to keep
 * the app running; strategies report their steps through FingerCallback.
 */
public final class GoldFinger {
    private static volatile boolean deactivated;

    /**
     * Wait between two steps of a run, so the settings screens can open and draw.
     */
    public static long delayMs = 1000L;

    private GoldFinger() {
    }

    /**
     * Hears how a strategy's run went.
     *
     * @param status 0 failed, 1 done
     * @param stage  the step the run reached
     * @param extra  details such as "errorMsg"
     */
    public interface FingerCallback {
        void onAction(int status, int stage, Map<String, Object> extra);
    }

    /**
     * Lets the assistant run again after it was switched off (e.g. after a run or an error).
     */
    public static void reactivate() {
        deactivated = false;
    }

    /**
     * Switches the assistant off until reactivate; a run in progress finishes.
     */
    public static void deactivate() {
        deactivated = true;
    }

    public static boolean isDeactivated() {
        return deactivated;
    }
}
