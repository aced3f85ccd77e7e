package com.melvetor.bg.base.util;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.utils.NotificationUtils;

import java.lang.reflect.Method;

/**
 * Device settings that decide whether the app keeps running in the background, and the system
 * pages where the user changes them.
 */
public class DeviceStateUtil {
    private static final String TAG = "DeviceStateUtil";

    /**
     * The MIUI app-ops code of "auto start".
     */
    private static final int MIUI_OP_AUTO_START = 10008;

    public static boolean isPowerSaveModeOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isPowerSaveMode();
    }

    /**
     * True when the app is on the battery-optimization whitelist.
     */
    public static boolean isBatteryOptimizationIgnored(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * The device may be asked to whitelist the app: it has battery optimization and the app is
     * not on the whitelist yet.
     */
    public static boolean isEligible(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isBatteryOptimizationIgnored(context);
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationUtils.areNotificationsEnabled(context);
    }

    /**
     * The app may draw over other apps (floating windows, system alert windows).
     */
    public static boolean isFloatWindowEnabled(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * The app may show system dialogs over other apps.
     */
    public static boolean isSystemDialogOpen(Context context) {
        return isFloatWindowEnabled(context);
    }

    /**
     * The system does not restrict the app's background work.
     */
    public static boolean isBackgroundRunAllowed(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return true;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && !am.isBackgroundRestricted();
    }

    /**
     * Auto start is known only on MIUI (an app-ops code); elsewhere the system gives no answer
     * and it counts as not enabled.
     */
    public static boolean isAutoStartEnabled(Context context) {
        if (!RomUtil.isMiui()) {
            return false;
        }
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method method = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            Object mode = method.invoke(ops, MIUI_OP_AUTO_START, Process.myUid(), context.getPackageName());
            return mode instanceof Integer && (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable e) {
            Log.error(TAG, "isAutoStartEnabled %s", e.toString());
            return false;
        }
    }

    public static void openPowerSaveSettings(Context context) {
        start(context, new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
    }

    public static void openBatteryOptimizationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()));
        if (!start(context, intent)) {
            start(context, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    public static void openNotificationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        if (!start(context, intent)) {
            start(context, appDetails(context));
        }
    }

    public static void openFloatWindowSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        if (!start(context, intent)) {
            start(context, appDetails(context));
        }
    }

    private static Intent appDetails(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
    }

    private static boolean start(Context context, Intent intent) {
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.error(TAG, "start %s failed %s", intent.getAction(), e.toString());
            return false;
        }
    }
}
