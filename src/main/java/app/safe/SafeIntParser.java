/*
 * Parses a decimal int, logs the input and returns 0 on any failure, so a null, blank or
 * out-of-range string all yield 0.
 */
package app.safe;

import androidx.annotation.Nullable;

import xmg.mobilebase.apm.common.ApmLog;

public class SafeIntParser {

    public static int parseInt(@Nullable String str) {
        try {
            return Integer.parseInt(str);
        } catch (Throwable throwable) {
            ApmLog.error("Papm.Safe", "parseInt input str is: " + str);
        }
        return 0;
    }
}
