/*
 * Reports whether the screen is on, whether the keyguard is locked, and a combined status code,
 * and converts dp to pixels. Each query first uses the last state delivered by a broadcast
 * receiver and, until one arrives, asks PowerManager or KeyguardManager directly. The first query
 * that finds no cached state schedules registration of that receiver ten seconds later on the
 * thread pool, and registration only happens when the experiment flag is on. Until then, every
 * answer comes from the system services.
 */
package xmg.mobilebase.rom_utils;

import android.app.KeyguardManager;
import android.app.XmgActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import app.exp.ExpConfigManager;
import log.Logger;
import app.config6.AppContext;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class ScreenUtil {
    // Last broadcast state: 0 screen on, 1 screen off, 2 user present; null until a broadcast arrives
    private static Integer screenStatus;
    /**
     * Set before the delayed registration runs and even if the flag later skips it, so
     * registration is attempted at most once per process.
     */
    private static boolean receiverRegistered;
    private static ScreenStatusReceiver screenReceiver = new ScreenStatusReceiver();


    private static DisplayMetrics getDisplayMetrics() {
        // Metrics come from the Application resources, not from any activity.
        return XmgActivityThread.getApplication().getResources().getDisplayMetrics();
    }

    public static int getScreenStatus() {
        Integer num = screenStatus;
        if (num != null) {
            return num;
        }
        registerScreenReceiver();
        if (isScreenOn()) {
            // Uses the broadcast codes: on and unlocked gives 2, on but locked gives 0, off gives
            // 1.
            return !isKeyguardLocked() ? 2 : 0;
        }
        return 1;
    }

    public static boolean isKeyguardLocked() {
        Integer num = screenStatus;
        if (num != null) {
            // Only 2 (user present) counts as unlocked; a screen that is on without user present
            // counts as locked.
            return num != 2;
        }
        registerScreenReceiver();
        try {
            // "keyguard" is the string value of Context.KEYGUARD_SERVICE.
            KeyguardManager keyguardManager = (KeyguardManager) XmgActivityThread.getApplication().getSystemService("keyguard");
            if (keyguardManager != null) {
                return keyguardManager.isKeyguardLocked();
            }
            return false;
        } catch (Throwable e) {
            Logger.logThrowable("ScreenUtil", e);
            return false;
        }
    }

    public static boolean isScreenOn() {
        Integer num = screenStatus;
        if (num != null) {
            // Both 0 (screen on) and 2 (user present) count as on.
            return num != 1;
        }
        registerScreenReceiver();
        boolean screenOn = false;
        try {
            // "power" is the string value of Context.POWER_SERVICE.
            PowerManager powerManager = (PowerManager) XmgActivityThread.getApplication().getSystemService("power");
            if (powerManager != null) {
                screenOn = powerManager.isScreenOn();
            }
            return screenOn;
        } catch (Throwable e) {
            Logger.logThrowable("ScreenUtil", e);
            return false;
        }
    }

    static class ScreenStatusReceiver extends BroadcastReceiver {
        ScreenStatusReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            // Any other action leaves screenStatus unchanged.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                Logger.info("ScreenUtil", "ACTION_SCREEN_ON");
                ScreenUtil.screenStatus = 0;
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Logger.info("ScreenUtil", "ACTION_SCREEN_OFF");
                ScreenUtil.screenStatus = 1;
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                Logger.info("ScreenUtil", "ACTION_USER_PRESENT");
                ScreenUtil.screenStatus = 2;
            }
        }
    }

    private static void registerScreenReceiver() {
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;
        ThreadPool threadPool = ThreadPool.getInstance();
        // Queries during the 10000 ms delay still go to the system services because screenStatus
        // is null.
        threadPool.scheduleDelayed(ThreadBiz.Tool, "ScreenUtil#tryRegistSreenStatus", () -> doRegisterScreenReceiver(), 10000L);
    }

    private static void doRegisterScreenReceiver() {
        // With the AB off the receiver is never registered. screenStatus then stays null, and
        // every query goes to the system services.
        if (!ExpConfigManager.getExpProvider().isFlowControl("ab_cache_screen_status_5880", true)) {
            Logger.info("ScreenUtil", "tryRegistSreenStatusImpl ab close");
            return;
        }
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            // Registers on the AppContext context with the single receiver instance created in the
            // field initializer.
            AppContext.getContext().registerReceiver(screenReceiver, intentFilter);
        } catch (Throwable th) {
            Logger.error("ScreenUtil", "registSreenStatusReceiver th:" + th);
        }
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5 =
        // 28.
        return (int) ((dp * getDensity()) + 0.5f);
    }

    public static float getDensity() {
        return getDisplayMetrics().density;
    }
}
