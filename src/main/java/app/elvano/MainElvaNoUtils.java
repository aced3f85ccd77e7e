/*
 * Keeps a once-a-day marker for main-process tracking in an MMKV store. recordTrackDay saves the
 * current day of year, and isTrackedToday compares against it. getRandomDelayAtMidnight gives a
 * small random delay only just after midnight.
 */
package app.elvano;

import java.util.Calendar;

import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.mmkv.MMKVPreferences;
import xmg.mobilebase.mmkv.constants.MMKVModuleSource;
import xmg.mobilebase.putils.TimeUtils2;

public class MainElvaNoUtils {
    private static MMKVPreferences cache;

    private static int getCurrentDayOfYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(TimeUtils2.getElapsedSinceBase());
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The MMKV module is opened on first use and reused afterwards.
     */
    private static MMKVPreferences getPrefs() {
        if (cache != null) {
            return cache;
        }
        cache = MMKVCompat.moduleWithBusiness(MMKVModuleSource.CS, "track_main_proc_trace_utils", false);
        return cache;
    }

    public static long getRandomDelayAtMidnight() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(TimeUtils2.getElapsedSinceBase());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Only minutes 0 and 1 of hour 0 qualify: 00:01 gives a random delay, while 00:02 gives 0.
        return (hour == 0 && minute <= 1) ? randomDelay() : 0;
    }

    public static void recordTrackDay() {
        int currentDay = getCurrentDayOfYear();
        getPrefs().putInt("last_track_main_proc_day", currentDay);
    }

    private static int getLastTrackDay() {
        return getPrefs().getInt("last_track_main_proc_day", 0);
    }

    private static long randomDelay() {
        // Math.random is in [0, 1), so the result runs from 0 to 299.
        return (long)(300 * Math.random());
    }

    public static boolean isTrackedToday() {
        // Only the day of year is compared, not the year. Before any recordTrackDay, the stored
        // default 0 comes back, and it never equals a DAY_OF_YEAR of 1 to 366, so the result is
        // false.
        return getCurrentDayOfYear() == getLastTrackDay();
    }

}
