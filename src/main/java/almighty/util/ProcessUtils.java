/*
 * Resolves process names: the current one by matching this pid in the ActivityManager's running
 * list, falling back to /proc/<pid>/cmdline, and the main one as the package name;
 * isCurrentProcess compares the two.
 */
package almighty.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.FileInputStream;
import java.util.List;

import log.Logger;

public class ProcessUtils {
    @Nullable
    public static String getCurrentProcessName(@Nullable final Context context) {
        final int pid;
        if (context == null) {
            return null;
        }
        pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing manager or process list returns null without trying the /proc fallback.
        if (manager == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();
        if (processInfos == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }

        // Reached only when this pid is not in the running list.
        FileInputStream in = null;
        try {
            // cmdline holds NUL-separated arguments; one read of at most 128 bytes is scanned up
            // to the first byte that is not positive, so zero or any byte of 0x80 and above ends
            // the name. Example: "a.b:x\0" gives i = 5 and "a.b:x".
            byte[] buffer = new byte[128];
            in = new FileInputStream("/proc/" + pid + "/cmdline");
            int len = in.read(buffer);
            // A read of 0 or -1 bytes falls through to null.
            if (len > 0) {
                int i;
                for (i = 0; i < len; i++) {
                    if (buffer[i] > 0) {
                        continue;
                    }
                    break;
                }
                return new String(buffer, 0, i);
            }
        } catch (Exception e) {
            Logger.warnFormat("Almighty.AlmightyProcessUtils", "get running process error : %s", Log.getStackTraceString(e));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }

        return null;
    }

    @Nullable
    public static String getPackageName(Context context) {
        if (context == null) {
            return null;
        }
        return context.getPackageName();
    }


    /**
     * 判断当前进程名是否与包名相同，即是否为主进程
     */
    public static boolean isCurrentProcess(Context context) {
        // A null context counts as not the main process.
        if (context == null) {
            return false;
        }
        return TextUtils.equals(context.getPackageName(), getCurrentProcessName(context));
    }
}
