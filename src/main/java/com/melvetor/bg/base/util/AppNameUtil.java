package com.melvetor.bg.base.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Process;
import android.text.TextUtils;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import java.io.File;

import app.channel.TmsChannel;
import remoteconfig.ProcessUtils;

/**
 * The app as a whole: its name, process, foreground state, restart and exit.
 */
public class AppNameUtil {
    private static final String TAG = "AppNameUtil";

    private static String appName;

    public static String getAppName(Context context) {
        if (appName == null && context != null) {
            ApplicationInfo info = context.getApplicationInfo();
            CharSequence label = info.loadLabel(context.getPackageManager());
            appName = label == null ? "" : label.toString();
        }
        return appName == null ? "" : appName;
    }

    /**
     * An intent that opens the named activity of this app on top of a fresh task.
     */
    public static Intent buildIntent(Context context, String className) {
        Intent intent = new Intent();
        intent.setClassName(context, className);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static boolean isMainProcess(Context context) {
        return TextUtils.equals(context.getPackageName(), ProcessUtils.getProcessName(context, Process.myPid()));
    }

    public static boolean isForeground(Context context) {
        return AppStateMonitor.getInstance().isInForeground();
    }

    public static boolean isBackground(Context context) {
        return !isForeground(context);
    }

    /**
     * The device id the app got from its server (stored as "pdd_id").
     */
    public static String getAppDeviceId(Context context) {
        return ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).getString("pdd_id");
    }

    /**
     * Deletes the files of the app's cache folders.
     */
    public static void clearCache(Context context) {
        deleteChildren(context.getCacheDir());
        deleteChildren(context.getExternalCacheDir());
    }

    private static void deleteChildren(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteChildren(file);
            }
            if (!file.delete()) {
                Log.warn(TAG, "clearCache can't delete %s", file.getPath());
            }
        }
    }

    /**
     * Starts the app again from its launcher activity and ends this process.
     */
    public static void restart(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            Log.error(TAG, "restart: no launch intent");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        Process.killProcess(Process.myPid());
    }

    /**
     * Moves the app's task to the front; false when the system has no task of it.
     */
    public static boolean bringToFront(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        try {
            am.moveTaskToFront(activity.getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
            return true;
        } catch (SecurityException e) {
            Log.error(TAG, "bringToFront %s", e.toString());
            return false;
        }
    }

    /**
     * Closes the app's activities and ends the process.
     */
    public static void killSelf(Activity activity) {
        Log.info(TAG, "killSelf");
        activity.finishAffinity();
        Process.killProcess(Process.myPid());
    }
}
