/*
 * Decides whether an FPS callback gets registered with the FrameRecorder singleton. When release
 * FPS display is on, initFrameRecorder registers an empty callback at once. Otherwise it first
 * requires ten days since the stored monitor time and the ANR switch, then registers and saves the
 * current time. Every registration goes through registerCallback, which requires the main process,
 * a started CatonPlugin, Android P or later and the stack switch. The monitor time and the release
 * flag persist in ApmManager's SharedPreferences.
 */
package xmg.mobilebase.apm.caton;

import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;

import app.callback.FpsCallback;
import apm.info.CommonInfo;
import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;

public class FrameRecorderGate {
    private static final String TAG = "Papm.Caton.FrameRecorder";
    private static final String KEY_LAST_MONITOR_FRAME_TIME = "last_monitor_frame_time";
    private static final String KEY_ENABLE_RELEASE_SHOW_FPS = "enable_release_show_fps";
    // Ten days.
    private static final long MONITOR_INTERVAL_MS = 864000000L;

    static boolean isMonitorIntervalElapsed() {
        SharedPreferences prefs = ApmManager.getInstance().getSharedPreferences();
        // A missing key reads as 0, so on a first run the current time minus 0 exceeds ten days
        // and the interval counts as elapsed.
        long lastMonitorTime = prefs.getLong(KEY_LAST_MONITOR_FRAME_TIME, 0);
        long currentTime = System.currentTimeMillis();
        return currentTime - lastMonitorTime > MONITOR_INTERVAL_MS;
    }

    static void initFrameRecorder() {
        // Debug builds or the stored release flag skip both the ten-day wait and the ANR switch.
        if (FrameRecorderGate.isReleaseFpsEnabled()) {
            registerCallback(new FpsCallback() {
                @Override
                public void onFpsUpdate(@NonNull FpsAndDropFrameInfo info) {
                }
            });
        } else {
            if (!isMonitorIntervalElapsed()) {
                ApmLog.info(TAG, "initFrameRecorder not beyond monitor interval, return.");
                return;
            }
            if (!CatonConfig.getInstance().getAnrEnabled()) {
                ApmLog.info(TAG, "initFrameRecorder not enable, return.");
                return;
            }
            registerCallback(new FpsCallback() {
                @Override
                public void onFpsUpdate(@NonNull FpsAndDropFrameInfo info) {

                }
            });
            // The time is saved whether or not registerCallback accepted the callback, so the next
            // attempt on this path waits another ten days either way.
            saveMonitorTime();
        }
    }

    static boolean isFrameRecorderEnabled() {
        // The checks run in order and the first failing one returns false; only the stack switch
        // check writes a log line.
        if (!ApmManager.getInstance().isMainProcess()) {
            return false;
        }
        if (!CatonPlugin.getInstance().started) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        if (!CatonConfig.getInstance().getStackEnabled()) {
            ApmLog.info(TAG, "initFrameRecorder not enable, return.");
            return false;
        }
        return true;
    }

    static void saveMonitorTime() {
        long currentTime = System.currentTimeMillis();
        // apply() writes the preference asynchronously, so the call returns before the value
        // reaches disk.
        ApmManager.getInstance().getSharedPreferences().edit().putLong(KEY_LAST_MONITOR_FRAME_TIME, currentTime).apply();
    }

    public static void registerCallback(@NonNull FpsCallback callbacks) {
        if (!isFrameRecorderEnabled()) {
            ApmLog.info(TAG, "initFrameRecorder FrameRecorder not Enable, return.");
            return;
        }
        FrameRecorder.getInstance().registerCallback(callbacks);
    }

    static boolean isReleaseFpsEnabled() {
        CommonInfo commonInfo = CommonInfo.getInstance();
        boolean preloaded = commonInfo.isPreloaded();
        SharedPreferences prefs = ApmManager.getInstance().getSharedPreferences();
        // The stored flag counts only for a preloaded app; debug builds pass regardless of it.
        boolean item = preloaded && prefs.getBoolean(KEY_ENABLE_RELEASE_SHOW_FPS, false);
        return commonInfo.isDebug() || item;
    }
}
