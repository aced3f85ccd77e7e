/*
 * Both public checks find this process's entry in the running-process list by matching its pid.
 * Any failure along the way turns into a null entry.
 */
package xmg.mobilebase.putils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;

public class AppUtils {

    /**
     * Name of the current process: from the framework when it tells, else from the running
     * processes list; null when neither knows.
     */
    public static String getProcessName(Context context) {
        String name = Application.getProcessName();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        ActivityManager.RunningAppProcessInfo info = findOwnProcess(context);
        return info == null ? null : info.processName;
    }

    /**
     * True when the current process runs something the user sees (foreground or visible).
     */
    public static boolean isForeground(Context context) {
        ActivityManager.RunningAppProcessInfo info = findOwnProcess(context);
        // Lower importance values rank higher, so "at most VISIBLE" covers foreground as well as
        // visible processes.
        return info != null
                && info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public static boolean isAppForeground(Context context) {
        return isForeground(context);
    }

    private static ActivityManager.RunningAppProcessInfo findOwnProcess(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The service or its list may be null; both lead to a null result.
            List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
            if (list == null) {
                return null;
            }
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.pid == pid) {
                    return info;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
