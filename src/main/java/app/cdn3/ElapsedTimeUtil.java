/*
 * Measures elapsed milliseconds against a nanosecond start stamp from the boot-relative clock,
 * which keeps counting during deep sleep, so the start must come from elapsedRealtimeNanos.
 */
package app.cdn3;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.SystemClock;

public final class ElapsedTimeUtil {

    private static final double NANO_TO_MILLI_FACTOR = 1.0 / Math.pow(10, 6);

    public static long elapsedMillisSince(long preEpochTimeStampInNano) {
        long now = ElapsedTimeUtil.elapsedRealtimeNanos();
        // The cast truncates toward zero, so 2,500,000 ns elapsed gives 2 ms.
        return (long) ((now - preEpochTimeStampInNano) * NANO_TO_MILLI_FACTOR);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) // API 17
    public static long elapsedRealtimeNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }

}
