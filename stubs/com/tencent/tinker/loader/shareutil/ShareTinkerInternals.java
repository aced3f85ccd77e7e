package com.tencent.tinker.loader.shareutil;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Tinker's ShareTinkerInternals (Tinker hot patching is not served): process helpers.
 * No patch class loader is made here, so its cost stays 0.
 */
public class ShareTinkerInternals {
    public static long createNewClassLoaderCostTime = 0;

    private static final List<String> killAllOtherProcessName = new ArrayList<>();
    private static final List<String> killProcessExceptMainName = new ArrayList<>();

    public static List<String> getkillAllOtherProcessName() {
        return killAllOtherProcessName;
    }

    public static List<String> getkillProcessExceptMainName() {
        return killProcessExceptMainName;
    }

    /**
     * Kills the app's other processes (same uid, other pid) and records their names.
     */
    public static void killAllOtherProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.uid == Process.myUid() && info.pid != Process.myPid()) {
                killAllOtherProcessName.add(info.processName);
                Process.killProcess(info.pid);
            }
        }
    }

    /**
     * True in the app's main process (the one named after the package).
     */
    public static boolean isInMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid()) {
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        return true;
    }
}
