package app.diagnostics2;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

/**
 * Network and storage facts for crash and ANR reports.
 */
public class DeviceInfoUtil2 {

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

    /** Whether /proc/cpuinfo can be read. */
    public static boolean hasPrimaryCpuInfo() {
        return new File("/proc/cpuinfo").canRead();
    }

    /** Whether the kernel lists the CPUs (/sys/devices/system/cpu). */
    public static boolean hasSecondaryCpuInfo() {
        return new File("/sys/devices/system/cpu/possible").canRead();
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
