/*
 * Monotonic time since boot, including deep sleep.
 */
package almighty.util;

import android.os.SystemClock;

public class TimeUtils2 {
    public static double nowMillis() {
        // Converts nanoseconds to fractional milliseconds; for example, 1,500,000 ns becomes 1.5.
        return SystemClock.elapsedRealtimeNanos() / 1_000_000d;
    }
}
