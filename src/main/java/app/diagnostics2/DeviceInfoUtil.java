package app.diagnostics2;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Process and thread facts for crash and ANR reports.
 */
public class DeviceInfoUtil {

    /**
     * The name of this process: from the platform where it tells it, else from the running
     * processes list by pid; null when neither knows it.
     */
    @Nullable
    public static String getProcessName(@Nullable Context context) {
        String name = Application.getProcessName();
        if (name != null && !name.isEmpty()) {
            return name;
        }
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * Wall-clock time (ms) at which the ANR dump is written; it is read right after the process got
     * SIGQUIT.
     */
    @NonNull
    public static String getSigQuitTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * "name:priority" of every live thread of this process.
     */
    @NonNull
    public static List<String> getAllThreadNames() {
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        List<String> result = new ArrayList<>(threads.size());
        for (Thread thread : threads) {
            result.add(thread.getName() + ":" + thread.getPriority());
        }
        return result;
    }
}
