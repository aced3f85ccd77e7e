/*
 * Converts timestamps to milliseconds and treats values below one year of milliseconds as seconds.
 */
package xmg.mobilebase.putils;

import android.os.SystemClock;

@Deprecated
public class TimeUtils2 {
    /**
     * Wall-clock time at boot, estimated once when the class loads.
     */
    public static final long bootTimeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    private static long unusedOffset = 0;
    private static long baseline = 0;

    public static long getElapsedSinceBase() {
        long now = normalizeToMillis(System.currentTimeMillis());
        // baseline stays 0 in this class, so this returns the normalized current wall-clock time.
        return now - baseline;
    }

    @Deprecated
    public static long normalizeToMillis(long timestamp) {
        if (!isMillis(timestamp)) {
            timestamp *= 1000;
        }
        return timestamp;
    }

    public static Long getElapsed() {
        return getElapsedSinceBase();
    }

    /**
     * A value of at least one year in milliseconds is taken as a millisecond timestamp.
     */
    @Deprecated
    public static boolean isMillis(long timestamp) {
        // 31536000000 is 365 days in milliseconds; 1700000000 divides to 0, so normalizeToMillis
        // multiplies it by 1000.
        return timestamp / 31536000000L > 0;
    }

}
