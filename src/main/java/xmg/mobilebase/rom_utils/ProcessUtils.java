/*
 * Answers questions about processes: whether the VM runs 64-bit, which architecture the bundled
 * ci.properties asset records, and whether a process with a given name is running. The running
 * check picks a strategy from the name. Names starting with the package name are matched against
 * ActivityManager's running app processes. Other names are tried against running services, then
 * against `ps` output filtered through grep in a shell, whose stderr flushErrorStream drains on a
 * pool thread so only stdout is read inline. The 64-bit probe result and the asset architecture
 * are cached in static fields after the first successful read.
 */
package xmg.mobilebase.rom_utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Properties;

import log.Logger;
import proc.ProcessRunner;
import app.io2.IoUtils;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class ProcessUtils {

    /**
     * Null until checkIs64Bit first runs; it then holds the VMRuntime answer, or false when
     * reflection fails or returns a non-Boolean.
     */
    @Nullable
    private static Boolean is64BitCache;
    /**
     * Value of the "arch" key from ci.properties, or an empty string when the key is absent or the
     * asset cannot be read.
     */
    private static String apkArch;

    // Pre-M fallback: asks the hidden VMRuntime whether the VM runs in 64-bit mode
    private static boolean checkIs64Bit() {
        if (is64BitCache == null) {
            try {
                Class<?> cls = Class.forName("dalvik.system.VMRuntime");
                Object runtime = cls.getMethod("getRuntime", new Class[0]).invoke(null, new Object[0]);
                Object result = cls.getMethod("is64Bit", new Class[0]).invoke(runtime, new Object[0]);
                // A non-Boolean result leaves the cache null; the block below then stores false.
                if (result instanceof Boolean) {
                    is64BitCache = (Boolean) result;
                }
            } catch (Exception e) {
                // Any failure, such as a missing class or method or an invocation error, is
                // treated as 32-bit and cached.
                is64BitCache = Boolean.FALSE;
            }
        }
        if (is64BitCache == null) {
            Boolean fallback = Boolean.FALSE;
            is64BitCache = fallback;
            return fallback.booleanValue();
        }
        return is64BitCache.booleanValue();
    }

    // Drains the error stream in the background so the process cannot block on a full pipe
    public static void flushErrorStream(Process process) {
        // Stays null when the process has no error stream; the posted task then returns at once.
        BufferedReader bufferedReader = null;
        try {
            InputStream errorStream = process.getErrorStream();
            if (errorStream != null) {
                bufferedReader = new BufferedReader(new InputStreamReader(new BufferedInputStream(errorStream), "UTF-8"));
            }
            final BufferedReader errorReader = bufferedReader;
            // Reading happens on a ThreadBiz.Tool pool thread, so this method returns before the
            // stream is drained; the caller still has to consume stdout itself.
            ThreadPool.getInstance().postTask(ThreadBiz.Tool, "ProcessUtils#FlushErrorStream", new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    BufferedReader reader = errorReader;
                    if (reader == null) {
                        return;
                    }
                    // The outer catch covers Throwables that are not Exceptions and escape the
                    // read loop; the reader is closed and the Throwable rethrown on the pool
                    // thread.
                    try {
                        try {
                            //noinspection StatementWithEmptyBody
                            while (reader.readLine() != null) {
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            reader.close();
                        } catch (IOException ignored) {
                        }
                    } catch (Throwable th) {
                        try {
                            reader.close();
                        } catch (IOException ignored) {
                        }
                        throw th;
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    public static String getApkArch(@NonNull Context context) {
        // The cache test uses isEmpty, so an empty result is not kept and the asset is read again
        // on the next call.
        if (TextUtils.isEmpty(apkArch)) {
            Properties properties = new Properties();
            InputStream inputStream = null;
            try {
                inputStream = context.getResources().getAssets().open("ci.properties");
                properties.load(inputStream);
            } catch (Exception e) {
                Logger.error("ProcessUtils", "getAPKArch error:" + e);
            } finally {
                IoUtils.closeQuietly(inputStream);
            }
            // The default "" covers both a missing key and a failed load, since properties then
            // stays empty.
            apkArch = properties.getProperty("arch", "");
            Logger.infoFormat("ProcessUtils", "getAPKArch :%s", apkArch);
        }
        return apkArch;
    }

    public static boolean is64Bit() {
        // API 23 and up use the public Process.is64Bit; older releases fall back to the reflective
        // probe.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.os.Process.is64Bit() : checkIs64Bit();
    }

    public static boolean isProcessRunning(Context context, String processName) {
        // A prefix test: for package "com.example.app", both "com.example.app" and
        // "com.example.app:push" take the app-process path.
        boolean ownProcess = !TextUtils.isEmpty(processName) && processName.startsWith(context.getPackageName());
        if (ownProcess) {
            return isRunningAppProcess(context, processName);
        }
        // Short-circuits, so the ps shell only runs when no running service reports that process
        // name.
        return isRunningService(context, processName) || isRunningByPs(context, processName);
    }

    // A process of this app: its name is the package name, or the package name with a suffix.
    public static boolean isWhitelisted(Context context, String processName) {
        // Because this is a prefix match, "com.example.appx" also passes for package
        // "com.example.app".
        return context != null && !TextUtils.isEmpty(processName) && processName.startsWith(context.getPackageName());
    }

    public static boolean isRunningAppProcess(Context context, String processName) {
        if (context == null || TextUtils.isEmpty(processName)) {
            return false;
        }
        boolean startsWith = processName.startsWith(context.getPackageName());
        // On Android O and later, names outside the package prefix return false without querying
        // the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !startsWith) {
            return false;
        }
        // "activity" is the string value of Context.ACTIVITY_SERVICE.
        ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> list = null;
        try {
            // A throwing call leaves list null, which is reported as not running.
            list = activityManager.getRunningAppProcesses();
        } catch (Throwable ignored) {
        }
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : list) {
            // An exact match, unlike the prefix tests above: "com.example.app:push" does not match
            // a query for "com.example.app".
            if (TextUtils.equals(runningAppProcessInfo.processName, processName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRunningService(Context context, String processName) {
        if (context == null || TextUtils.isEmpty(processName)) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> list = null;
        try {
            // Integer.MAX_VALUE requests every running service instead of a capped count.
            list = activityManager.getRunningServices(Integer.MAX_VALUE);
        } catch (Throwable ignored) {
        }
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo runningServiceInfo : list) {
            // Compares the name of the process hosting the service, not the service class.
            if (TextUtils.equals(runningServiceInfo.process, processName)) {
                return true;
            }
        }
        return false;
    }

    // Looks for the process name as the last column of the ps output
    public static boolean isRunningByPs(Context context, String processName) {
        if (TextUtils.isEmpty(processName)) {
            return false;
        }
        // Unlike the other checks, context is dereferenced here without a null test, so callers
        // must pass a non-null context.
        boolean startsWith = processName.startsWith(context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !startsWith) {
            return false;
        }
        BufferedReader bufferedReader = null;
        Process process = null;
        InputStream inputStream = null;
        try {
            // The name sits inside single quotes with each embedded quote turned into '\'' (close,
            // escaped quote, reopen), so a'b becomes 'a'\''b'; grep keeps any line containing the
            // name as a substring.
            process = ProcessRunner.execArray(new String[]{"/system/bin/sh", "-c", "ps | grep '" + processName.replace("'", "'\\''") + "'"}, "xmg.mobilebase.util.ProcessUtils");
            // Stderr is drained elsewhere, so this thread only has to read stdout.
            flushErrorStream(process);
            inputStream = process.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // The process name is the last column; substring keeps the leading space and trim
                // strips it, so "u0_a1 123 1 com.example.app:push" yields "com.example.app:push".
                int lastSpace = line.lastIndexOf(" ");
                if (lastSpace != -1) {
                    line = line.substring(lastSpace).trim();
                    // Exact comparison drops grep hits where the name only appears inside a longer
                    // name.
                    if (TextUtils.equals(processName, line)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (IOException e) {
            Logger.logThrowable("ProcessUtils", e);
            return false;
        } finally {
            // Runs on every exit path, including the early return true, so the streams are closed
            // and the shell is destroyed.
            IoUtils.closeQuietly(bufferedReader);
            IoUtils.closeQuietly(inputStream);
            if (process != null) {
                process.destroy();
            }
        }
    }
}
