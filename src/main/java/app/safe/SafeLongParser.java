/*
 * Parses a long, optionally in a given radix, and logs the input and returns 0 on any failure, so
 * a real 0 and a failed parse look the same to callers.
 */
package app.safe;

import androidx.annotation.Nullable;

import xmg.mobilebase.apm.common.ApmLog;

public class SafeLongParser {

    public static long parseLong(@Nullable String str) {
        try {
            return Long.parseLong(str);
        } catch (Throwable throwable) {
            ApmLog.error("Papm.Safe", "parseLong input str: " + str);
        }
        return 0L;
    }

    /**
     * An unsupported radix also throws inside parseLong, so it too ends in the catch and yields 0.
     */
    public static long parseLongRadix(@Nullable String str, int radix) {
        try {
            return Long.parseLong(str, radix);
        } catch (Throwable throwable) {
            ApmLog.error("Papm.Safe", "parseLong input str: " + str);
        }
        return 0L;
    }

}
