/*
 * Resolves a short label for the current process and keeps it in a static cache, so the first
 * successful call fixes the answer for the rest of the process. Given no name, it asks the
 * platform on P and above, or else matches this pid against the running app processes. Given a
 * name, it uses that instead. Either way the full name is reduced to the part after the colon,
 * with "main" for a name without a colon.
 */
package app.cdn3;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import log.Logger;
import app.config6.AppContext;

public class ProcessNameUtil2 {

    private static String cachedProcessName;

    /**
     * After the first call the argument is ignored and the cached label is returned, even if a
     * different name is passed.
     */
    public static String getProcessName(@Nullable String processName) {
        if(cachedProcessName != null) {
            return cachedProcessName;
        }
        String full = "";
        if(TextUtils.isEmpty(processName)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // the system provides the process name directly
                full = Application.getProcessName();
            } else {
                // Before P there is no direct call, so the running-process list is scanned; any
                // failure, such as a null list, is logged and leaves full empty.
                try {
                    ActivityManager am = (ActivityManager) AppContext.getContext()
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

                    int pid = Process.myPid();
                    // Get the current process name through the process pid
                    for (ActivityManager.RunningAppProcessInfo rapi : processInfoList) {
                        if (rapi.pid == pid) {
                            full = rapi.processName;
                            break;
                        }
                    }
                } catch (Throwable e) {
                    Logger.d("Cdn.ProcessUtil","getProcessName throwable:" + e.toString());
                }
            }

            // An unresolved name is cached as "empty", so a later call with a real name still gets
            // "empty".
            if(TextUtils.isEmpty(full)) {
                cachedProcessName = "empty";
            } else {
                cachedProcessName = parseProcessSuffix(full);
            }
            Logger.i("Cdn.ProcessUtil", "inner get full:" + full + ", custom:" + cachedProcessName);
        } else {
            cachedProcessName = parseProcessSuffix(processName);
            Logger.i("Cdn.ProcessUtil", "outer get full:" + processName + ", custom:" + cachedProcessName);
        }

        return cachedProcessName;
    }

    /**
     * Examples: "com.app" gives "main", "com.app:push" gives "push", and "com.app:a:b" splits into
     * three parts and gives "empty".
     */
    private static String parseProcessSuffix(@NonNull String fullProcessName) {
        if(!fullProcessName.contains(":")) {
            return "main";
        }
        String[] split = fullProcessName.split(":");
        if(split != null && split.length == 2) {
            return split[1];
        }
        return "empty";
    }
}
