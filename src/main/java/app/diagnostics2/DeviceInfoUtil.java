package app.diagnostics2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;

import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Process, thread, memory, network and storage facts for crash and ANR reports.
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

    private static final String TAG = "Papm.DeviceInfo";

    /** The form of every time this class writes and reads back. */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /** The form of the crash and start times in a native tombstone ("Crash time: '...'"). */
    private static final String TOMBSTONE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private static final long PROCESS_START_MILLIS = System.currentTimeMillis();

    /** Bytes as text, e.g. "1.50 MB". */
    @NonNull
    public static String formatSize(int bytes) {
        return MemoryUtil.formatBytes(bytes);
    }

    /** Wall-clock millis as "yyyy-MM-dd HH:mm:ss.SSS". */
    @NonNull
    public static String formatTime(long millis) {
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date(millis));
    }

    /**
     * Millis of a time written by formatTime or by a tombstone; 0 when empty or unparsable.
     */
    public static long parseTimeMillis(@Nullable String time) {
        if (TextUtils.isEmpty(time)) {
            return 0L;
        }
        for (String format : new String[]{TIME_FORMAT, TOMBSTONE_TIME_FORMAT}) {
            try {
                Date date = new SimpleDateFormat(format, Locale.US).parse(time.trim());
                if (date != null) {
                    return date.getTime();
                }
            } catch (ParseException ignore) {
                // try the next form
            }
        }
        return 0L;
    }

    @NonNull
    public static String getBrand() {
        return String.valueOf(Build.BRAND);
    }

    @NonNull
    public static String getModel() {
        return String.valueOf(Build.MODEL);
    }

    /** Name of the default JSON preferences file of this process: one per process. */
    @NonNull
    public static String getDefaultSpName() {
        String processName = getCurrentProcessName();
        if (TextUtils.isEmpty(processName) || !processName.contains(":")) {
            return "papm_main";
        }
        return "papm_" + processName.substring(processName.lastIndexOf(':') + 1);
    }

    /** A tag that differs between processes and between runs of one process: pid and start time. */
    @NonNull
    public static String getUniqueTag() {
        return Process.myPid() + "_" + PROCESS_START_MILLIS;
    }

    /** Whether this process is the foreground one (its importance is FOREGROUND). */
    public static boolean isForeground(@Nullable Context context) {
        ActivityManager.RunningAppProcessInfo info = findProcess(context, Process.myPid());
        return info != null
                && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /** Whether any process of the app is in the foreground. */
    public static boolean isAppForeground(@Nullable Application application) {
        List<ActivityManager.RunningAppProcessInfo> processes = getRunningProcesses(application);
        if (processes == null) {
            return false;
        }
        String packageName = application.getPackageName();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.processName != null && info.processName.startsWith(packageName)
                    && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMainProcess(@Nullable Application application) {
        if (application == null) {
            return false;
        }
        return application.getPackageName().equals(getProcessName(application));
    }

    public static boolean isDebuggable(@Nullable Application application) {
        return application != null
                && (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Battery capacity in mAh from the platform's power profile; 0 when the profile cannot be
     * read.
     */
    public static int getBatteryCapacity() {
        try {
            Class<?> profileClass = Class.forName("com.android.internal.os.PowerProfile");
            Object profile = profileClass.getConstructor(Context.class).newInstance(ApmManager.getInstance().getApplication());
            Object capacity = profileClass.getMethod("getBatteryCapacity").invoke(profile);
            return capacity instanceof Number ? ((Number) capacity).intValue() : 0;
        } catch (Throwable e) {
            ApmLog.info(TAG, "getBatteryCapacity failed: " + e);
            return 0;
        }
    }

    /** The name of this process, without a Context: the platform's, else /proc/self/cmdline. */
    @Nullable
    public static String getCurrentProcessName() {
        String name = Application.getProcessName();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return getProcessNameByPid(Process.myPid());
    }

    /** Pid of the app's main process (the one named as the package); -1 when it is not running. */
    public static int getMainProcessPid() {
        Application application = ApmManager.getInstance().getApplication();
        List<ActivityManager.RunningAppProcessInfo> processes = getRunningProcesses(application);
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (application.getPackageName().equals(info.processName)) {
                    return info.pid;
                }
            }
        }
        return -1;
    }

    /** The name of a process of this app from /proc/<pid>/cmdline; null when unreadable. */
    @Nullable
    public static String getProcessNameByPid(int pid) {
        String cmdline = readFirstLine(new File("/proc/" + pid + "/cmdline"));
        if (cmdline == null) {
            ActivityManager.RunningAppProcessInfo info =
                    findProcess(ApmManager.getInstance().getApplication(), pid);
            return info == null ? null : info.processName;
        }
        int end = cmdline.indexOf('\0');
        return (end >= 0 ? cmdline.substring(0, end) : cmdline).trim();
    }

    /** "name:priority" of every live thread, as a JSON array. */
    @NonNull
    public static JSONArray getAllThreadNameAndPriority() {
        return new JSONArray(getAllThreadNames());
    }

    /** The open file descriptors of this process ("fd -> target" a line). */
    @NonNull
    public static String getFdList() {
        File[] fds = new File("/proc/self/fd").listFiles();
        if (fds == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (File fd : fds) {
            String target;
            try {
                target = fd.getCanonicalPath();
            } catch (IOException e) {
                target = "?";
            }
            builder.append(fd.getName()).append(" -> ").append(target).append('\n');
        }
        return builder.toString();
    }

    /** Lower-case hex MD5 of the text's UTF-8 bytes; "" for null. */
    @NonNull
    public static String md5(@Nullable String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /** MD5 of a text that may be empty: "" then. */
    @NonNull
    public static String md5Of(@Nullable String text) {
        return TextUtils.isEmpty(text) ? "" : md5(text);
    }

    /**
     * The lines of /proc/self/maps that map the named libraries (e.g. "libc.so"), one a line:
     * where each library sits in memory, to read a native backtrace against.
     */
    @NonNull
    public static String toSoMapString(@Nullable Set<String> soNames) {
        if (soNames == null || soNames.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                for (String soName : soNames) {
                    if (!TextUtils.isEmpty(soName) && line.endsWith(soName)) {
                        builder.append(line).append('\n');
                        break;
                    }
                }
            }
        } catch (IOException e) {
            ApmLog.info(TAG, "toSoMapString read maps failed: " + e);
        }
        return builder.toString();
    }

    /** Shows the facts and the stack in a dialog over the top activity (debug aid). */
    public static void showDebugDialog(String title, LinkedHashMap<String, String> info, String stack) {
        Activity activity = ApmManager.getInstance().getTopActivity();
        if (activity == null || activity.isFinishing()) {
            ApmLog.info(TAG, "showDebugDialog no activity: " + title + " " + info + " " + stack);
            return;
        }
        StringBuilder message = new StringBuilder();
        if (info != null) {
            for (Map.Entry<String, String> entry : info.entrySet()) {
                message.append(entry.getKey()).append(entry.getValue()).append('\n');
            }
        }
        message.append(stack);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Nullable
    private static List<ActivityManager.RunningAppProcessInfo> getRunningProcesses(@Nullable Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am == null ? null : am.getRunningAppProcesses();
    }

    @Nullable
    private static ActivityManager.RunningAppProcessInfo findProcess(@Nullable Context context, int pid) {
        List<ActivityManager.RunningAppProcessInfo> processes = getRunningProcesses(context);
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info;
                }
            }
        }
        return null;
    }

    @Nullable
    private static String readFirstLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    /** Whether the active network is connected; false without a ConnectivityManager. */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Free bytes on the data partition (where the app keeps its files); -1 when unreadable. */
    public static long getDataStorageSize() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            return statFs.getAvailableBytes();
        } catch (RuntimeException e) {
            return -1L;
        }
    }

    /** One id for this run of the process, shared by the events it reports. */
    private static final String TRACE_ID = UUID.randomUUID().toString();

    /** Total memory (bytes) as the ActivityManager tells it; 0 without one. */
    public static long getTotalMemory(Application application) {
        ActivityManager.MemoryInfo info = getMemoryInfo(application);
        return info == null ? 0L : info.totalMem;
    }

    /** Total memory (bytes) from /proc/meminfo's MemTotal; 0 when unreadable. */
    public static long getTotalMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    String kb = line.substring("MemTotal:".length()).replace("kB", "").trim();
                    return Long.parseLong(kb) * 1024L;
                }
            }
        } catch (IOException | NumberFormatException e) {
            return 0L;
        }
        return 0L;
    }

    /** Available memory (bytes); 0 without an ActivityManager. */
    public static long getAvailMemory(Application application) {
        ActivityManager.MemoryInfo info = getMemoryInfo(application);
        return info == null ? 0L : info.availMem;
    }

    public static long getFreeMemory(Context context) {
        ActivityManager.MemoryInfo info = getMemoryInfo(context);
        return info == null ? 0L : info.availMem;
    }

    public static long getMemorySize(Context context) {
        ActivityManager.MemoryInfo info = getMemoryInfo(context);
        return info == null ? 0L : info.totalMem;
    }

    /** Free bytes of internal storage; -1 when unreadable. */
    public static long getAvailInternalStorage() {
        return getDataStorageSize();
    }

    public static long getAvailableInternalStorageSize(Application application) {
        return getDataStorageSize();
    }

    public static long getFreeStorageSize() {
        return getDataStorageSize();
    }

    /** Free bytes of the external storage when it is mounted, else 0. */
    public static long getSdCardFreeSize() {
        try {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return 0L;
            }
            return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    public static String getAndroidId(Application application) {
        String id = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(id) ? "unknown" : id;
    }

    /** The CPU's name from /proc/cpuinfo ("Hardware", else "model name"/"Processor"); "unknown". */
    public static String getCpuName() {
        String hardware = null;
        String model = null;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if ("Hardware".equals(key)) {
                    hardware = value;
                } else if (model == null && ("model name".equals(key) || "Processor".equals(key))) {
                    model = value;
                }
            }
        } catch (IOException e) {
            return "unknown";
        }
        if (!TextUtils.isEmpty(hardware)) {
            return hardware;
        }
        return TextUtils.isEmpty(model) ? "unknown" : model;
    }

    /** Whether an su binary stands in /system/bin or /system/xbin; the reports' root flag. */
    public static boolean isRooted() {
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }

    /**
     * A coarse level of the device from its cores and memory: 3 high (8+ cores, 6+ GB), 2 middle
     * (4+ cores, 3+ GB), 1 low.
     */
    public static int measureDeviceBenchmarkLevel(Application application) {
        int cores = Runtime.getRuntime().availableProcessors();
        long gb = getTotalMemory(application) / (1024L * 1024L * 1024L);
        if (cores >= 8 && gb >= 6) {
            return 3;
        }
        if (cores >= 4 && gb >= 3) {
            return 2;
        }
        return 1;
    }

    public static String getTraceId(Application application) {
        return TRACE_ID;
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info;
    }
}
