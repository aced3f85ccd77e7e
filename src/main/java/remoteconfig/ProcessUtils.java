/*
 * Identifies the current process. A static initializer compares the process name with the package
 * name once, at class load, to set the main and ":titan" flags. getProcessName resolves the name
 * through a chain of fallbacks and caches it. isLocalSwitchOn combines the main-process flag with
 * the control center's titan setting.
 */
package remoteconfig;

import android.app.ActivityManager;
import android.app.Application;
import android.app.XmgActivityThread;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.List;

import log.Logger;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * 当前进程信息提供类
 */
public class ProcessUtils {

    private static final String TAG = "RemoteConfig.ProcessUtils";

    /**
     * Cache for getProcessName(); a null or empty value makes the next call run the whole lookup
     * chain again.
     */
    private static String processName;

    private static boolean mainProcess = false;

    private static boolean titanProcess = false;

    static {
        // These locals shadow the processName field, so the cache is not filled here. E.g. package
        // "com.x" with process "com.x:titan" sets titanProcess; any other name leaves both flags
        // false.
        String processName = XmgActivityThread.currentProcessName();
        String packageName = XmgActivityThread.currentPackageName();
        Logger.i(TAG, "processName: " + processName + " packageName: " + packageName);
        if (TextUtils.equals(processName, packageName)) {
            mainProcess = true;
        } else if (TextUtils.equals(processName, packageName + ":titan")) {
            titanProcess = true;
        }
    }

    @Nullable
    public static String getProcessName() {
        // Lookup order is the API 28 Application.getProcessName(), then reflection on
        // ActivityThread, then the Foundation app tools; the first non-empty result is cached and
        // returned.
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        processName = getProcessNameByApi();
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        processName = getProcessNameByActivityThread();
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        processName = Foundation.instance().appTools().processName();
        return processName;

    }

    /**
     * Looks the pid up among the running app processes; for the own pid it falls back to
     * getProcessName() when the list has no entry for it.
     */
    @Nullable
    public static String getProcessName(Context context, int pid) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, "getProcessName by pid exception", e);
        }
        // Exceptions from the activity manager are only logged, and those calls also end here.
        return pid == android.os.Process.myPid() ? getProcessName() : null;
    }

    public static String getProcessNameByActivityThread() {
        String processName = null;
        try {
            // Loads ActivityThread without initializing it and invokes its static
            // currentProcessName; any reflection failure is logged and null is returned.
            Method declaredMethod = Class.forName("android.app.ActivityThread", false,
                    Application.class.getClassLoader()).getDeclaredMethod("currentProcessName");
            declaredMethod.setAccessible(true);
            Object invoke = declaredMethod.invoke(null);
            if (invoke instanceof String) {
                processName = (String) invoke;
            }
        } catch (Throwable e) {
            Logger.e(TAG, "getCurrentProcessNameByActivityThread exception", e);
        }
        return processName;
    }

    public static String getProcessNameByApi() {
        // Application.getProcessName exists only from API 28 (P); older releases get null, so the
        // caller moves on to reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return null;
    }

    public static boolean isMainProcess() {
        return mainProcess;
    }

    public static boolean isTitanProcess() {
        return titanProcess;
    }

    /**
     * The local switch is on when this process keeps its config up to date by itself: the main
     * process while the titan process is not set to update config.
     */
    public static boolean isLocalSwitchOn() {
        return mainProcess && !ControlCenterHolder.getControlCenter().isTitanUpdateConfigOpen();
    }
}
