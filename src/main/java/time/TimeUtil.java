package time;

/**
 * Time checks on wall-clock millisecond stamps.
 */
public final class TimeUtil {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private TimeUtil() {
    }

    /**
     * Whether the stamp lies within the day (24 hours) before now; a stamp after now (the clock
     * was set back) is not recent.
     */
    public static boolean isRecent(long timeMillis, long nowMillis) {
        long age = nowMillis - timeMillis;
        return age >= 0 && age < DAY_MILLIS;
    }
}
