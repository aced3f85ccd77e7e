package app.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Tells whether the app is in the foreground, from the running processes the system lists.
 */
public final class ForegroundUtils {

    private ForegroundUtils() {
    }

    /**
     * True when a process the user sees (foreground or visible importance) belongs to the app.
     * wholeApp looks at every process of the app (so a call from a sub process such as :titan
     * sees the main process' state); otherwise only the calling process counts.
     */
    public static boolean isForeground(@Nullable Context context, boolean wholeApp) {
        if (context == null) {
            return false;
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes == null) {
                return false;
            }
            int pid = Process.myPid();
            int uid = Process.myUid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                boolean ours = wholeApp ? info.uid == uid : info.pid == pid;
                if (ours && info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // the process list is not readable: not in the foreground as far as we can tell
        }
        return false;
    }

    public static boolean isAppForeground(@Nullable Context context, boolean wholeApp) {
        return isForeground(context, wholeApp);
    }
}
