package ftstate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import app.config6.AppContext;

import xmg.mobilebase.mars.xlog.PLog;

/**
 * Tells whether the app was force-stopped ("ft") since its last run. Tracking keeps a far-off
 * alarm set: the system drops an app's alarms when the user force-stops it (and on reboot), not when
 * the process merely dies. So at the next start, an alarm that tracking had set but that is gone
 * while the device did not reboot means a force stop.
 */
public class FtStateHolder {

    private static final String TAG = "ProcessTrace.FtStateHolder";

    private static final String PREFS = "ft_state";

    private static final String KEY_TRACKING = "tracking";

    private static final String KEY_BOOT_TIME = "boot_time";

    private static final String ACTION_CHECK = ".ft_check";

    private static final int REQUEST_CODE = 0x4654;

    /** Two boot times read at different moments differ by clock drift; more is a reboot. */
    private static final long BOOT_TIME_TOLERANCE_MS = 60_000L;

    private static final FtStateHolder INSTANCE = new FtStateHolder();

    private volatile boolean ftHappened;

    public static FtStateHolder getInstance() {
        return INSTANCE;
    }

    /** Whether startTrackForceStop found, at this start, that the app had been force-stopped. */
    public boolean isFtHappened() {
        return ftHappened;
    }

    /**
     * Checks the alarm left by the last run, then sets it again for the next one.
     */
    public void startTrackForceStop() {
        Context context = AppContext.getContext();
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        boolean wasTracking = prefs.getBoolean(KEY_TRACKING, false);
        boolean sameBoot = Math.abs(bootTime - prefs.getLong(KEY_BOOT_TIME, 0L)) < BOOT_TIME_TOLERANCE_MS;
        boolean alarmKept = checkIntent(context, PendingIntent.FLAG_NO_CREATE) != null;
        ftHappened = wasTracking && sameBoot && !alarmKept;
        PLog.i(TAG, "startTrackForceStop wasTracking: %s, sameBoot: %s, alarmKept: %s",
                wasTracking, sameBoot, alarmKept);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // Far off and not waking the device: it only has to stay set, never to fire.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 365L * AlarmManager.INTERVAL_DAY,
                checkIntent(context, 0));
        prefs.edit().putBoolean(KEY_TRACKING, true).putLong(KEY_BOOT_TIME, bootTime).apply();
    }

    /** Stops tracking: removes the alarm and what it left. */
    public void clearCheckJob() {
        Context context = AppContext.getContext();
        if (context == null) {
            return;
        }
        PendingIntent intent = checkIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (intent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(intent);
            }
            intent.cancel();
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        PLog.i(TAG, "clearCheckJob");
    }

    private static PendingIntent checkIntent(Context context, int flags) {
        Intent intent = new Intent(context.getPackageName() + ACTION_CHECK).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
