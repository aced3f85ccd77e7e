/*
 * Static helpers for the Iris downloader. They copy a file and check the copy by length or MD5,
 * hash files, and work out a per-process save directory under the app's files directory. They also
 * read host, process and network state, map okdownload task status to an int code, and choose
 * between two listener implementations by an experiment flag. The save path and the flag are
 * computed on first use and cached in static fields, so later calls reuse them.
 * ensureSavePathDirectory works on that cached path, so getDefaultSavePath must run first. A
 * shared Gson instance and a thin ThreadExecutor wrapper around a pool sub-executor are also
 * exposed.
 */
package xmg.mobilebase.iris;

import am_okdownload.StatusUtil;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config6.AppContext;
import app.exp.ExpConfigManager;

import app.iris.listener.DownloadTaskCallback;
import app.iris.listener.DownloadTaskListener;
import app.iris.listener.IrisDownloadListener;
import app.iris.listener.IrisDownloadListener2;
import app.iris.listener.ListenerBunch;
import app.iris.listener.ListenerBunch2;


import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;


import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class IrisUtils {
    /**
     * Cached save directory. It stays empty until getDefaultSavePath finds a files directory, so a
     * failed lookup is retried on the next call.
     */
    private static volatile String savePath = "";
    private static final Gson gson = new Gson();

    /**
     * Lazily read experiment flag. Null means it has not been read yet; once read, the value is
     * kept for the life of the process.
     */
    private static AtomicBoolean newListenerEnabled = null;

    @NonNull
    private static String toHex(@NonNull byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            // Adding 256 forces a three-digit hex string whose first digit is then dropped,
            // leaving two digits with a leading zero: byte 0x0A becomes 266, then "10a", then
            // "0a".
            stringBuilder.append(Integer.toString((b & 255) + 256, 16).substring(1));
        }
        return stringBuilder.toString().toLowerCase(Locale.getDefault());
    }

    /**
     * Copies sourcePath to targetPath and returns (success, message). Any existing target is
     * deleted first, and missing parent directories are created. Success means the target's MD5
     * equals expectedMd5; when expectedMd5 is null or empty, it means the target exists with the
     * source's length. Any exception deletes the partial target and returns false with the error
     * text.
     */
    @NonNull
    public static Pair<Boolean, String> copyFile(@NonNull String sourcePath, @NonNull String targetPath, @Nullable String expectedMd5) {
        String message;
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        boolean copied = false;
        try {
            File targetFile = new File(targetPath);
            File sourceFile = new File(sourcePath);
            if (targetFile.exists() && targetFile.delete()) {
                IrisLogger.info("Iris.Utils", "delete old targetFile file.");
            }
            File parentFile = targetFile.getParentFile();
            if (parentFile != null && parentFile.mkdirs()) {
                IrisLogger.info("Iris.Utils", "make new directory:" + parentFile.getAbsolutePath());
            }
            // The channels are opened only when a fresh file is created. transferFrom then copies
            // the whole source size from position 0 in one call, and the channels are closed in
            // the finally block.
            if (targetFile.createNewFile()) {
                inputChannel = new FileInputStream(sourceFile).getChannel();
                outputChannel = new FileOutputStream(targetFile).getChannel();
                outputChannel.transferFrom(inputChannel, 0L, inputChannel.size());
            }
            // The target is verified even when it could not be created anew
            message = "copy success";
            if (TextUtils.isEmpty(expectedMd5)) {
                copied = targetFile.exists() && targetFile.length() == sourceFile.length();
                if (!copied) {
                    message = "file length not correct. origin:" + sourceFile.length() + " target:" + targetFile.length();
                }
            } else {
                // fileMd5 returns an empty string for an empty or unreadable target, and that
                // never matches a non-empty expectedMd5.
                String fileMd5 = fileMd5(targetFile);
                if (TextUtils.equals(expectedMd5, fileMd5)) {
                    copied = true;
                } else {
                    message = "copy failed, md5 not equals, old Md5:" + expectedMd5 + " new Md5:" + fileMd5;
                }
            }
        } catch (Exception e) {
            message = "error occur while copy e:" + e.getMessage();
            if (!TextUtils.isEmpty(targetPath)) {
                File failedFile = new File(targetPath);
                if (failedFile.exists() && failedFile.delete()) {
                    IrisLogger.info("Iris.Utils", "copy deleted failed file:" + targetPath);
                }
            }
        } finally {
            try {
                if (inputChannel != null) {
                    inputChannel.close();
                }
                if (outputChannel != null) {
                    outputChannel.close();
                }
            } catch (IOException e2) {
                IrisLogger.info("Iris.Utils", "close file stream error, e:" + e2.getMessage());
            }
        }
        IrisLogger.info("Iris.Utils", "copy result: " + message);
        return new Pair<>(copied, message);
    }

    /**
     * Returns the lowercase hex MD5 of the file, read in 1 KB chunks. It returns an empty string
     * when the file is null, missing or zero-length, or when reading fails, so callers cannot tell
     * these cases apart from the result.
     */
    @NonNull
    public static String fileMd5(@Nullable File file) {
        if (file == null || !file.exists() || file.length() == 0) {
            IrisLogger.info("Iris.Utils", "file is null or not exists or file length === 0. return empty stream.");
            return "";
        }

        InputStream fis = null;
        byte[] buffer = new byte[1024];
        int numRead = 0;
        MessageDigest complete;
        String result = "";
        try {
            fis = new FileInputStream(file);
            complete = MessageDigest.getInstance("MD5");
            // read returns -1 at end of stream, which ends the loop; zero-length reads add nothing
            // to the digest.
            while (numRead != -1) {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            }
            result = toHex(complete.digest());
        } catch (Exception e) {
            return "";
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    IrisLogger.error("Iris.Utils", "file to md5 failed", e);
                }
            }
        }

        return result;
    }

    /**
     * Finds this process's name by matching its pid among the running app processes. Returns an
     * empty string when no entry matches or the lookup throws.
     */
    @NonNull
    private static String getCurrentProcessName(@NonNull Context context) {
        String currentProcessName = "";
        try {
            int id = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo next : ((ActivityManager) context.getSystemService("activity")).getRunningAppProcesses()) {
                if (next.pid == id) {
                    currentProcessName = next.processName;
                    IrisLogger.info("Iris.Utils", "ProcessId:" + currentProcessName);
                    return currentProcessName;
                }
            }
        } catch (Exception e) {
            IrisLogger.info("Iris.Utils", "getCurrentProcessName: " + e.getMessage());
        }

        return currentProcessName;
    }

    /**
     * Builds <filesDir>/iris and, for any process other than the main one, adds the lowercase
     * process suffix as a subdirectory. For example, package "pkg" running in process "pkg:push"
     * gets <filesDir>/iris/push. The main process, or one whose name cannot be found (empty
     * suffix), gets <filesDir>/iris. If the context or files directory is missing, it returns the
     * still-empty cached value.
     */
    @NonNull
    public static synchronized String getDefaultSavePath() {
        if (!TextUtils.isEmpty(savePath)) {
            return savePath;
        }

        Context context = AppContext.getContext();
        if (context != null) {
            File filesDir = context.getFilesDir();
            if (filesDir != null) {
                String path = filesDir.getAbsolutePath() + File.separator + "iris";
                String processSuffix = getProcessSuffix(context);
                if (!TextUtils.isEmpty(processSuffix) && !TextUtils.equals("main", processSuffix)) {
                    path += File.separator + processSuffix;
                }

                IrisLogger.info("Iris.Utils", "iris default save path:" + path);
                savePath = path;
            } else {
                IrisLogger.info("Iris.Utils", "getFilesDir return null.");
            }
        }

        return savePath;
    }

    /**
     * Returns the URL's host, or an empty string when parsing yields null or the URL has no host.
     */
    @NonNull
    public static String getHost(@NonNull String url) {
        String host = "";
        Uri uri = Uri.parse(url);
        if (uri == null) {
            IrisLogger.warn("Iris.Utils", "url:" + url + " parse null");
            return host;
        }
        host = uri.getHost();
        return host != null ? host : "";
    }

    /**
     * Both listener factories pick the second-generation implementation when the cached experiment
     * flag is on.
     */
    @NonNull
    public static DownloadTaskCallback createListener(@NonNull DownloadTask downloadTask) {
        if (isNewListenerEnabled()) {
            return new IrisDownloadListener2(downloadTask);
        } else {
            return new IrisDownloadListener(downloadTask);
        }
    }

    @NonNull
    public static DownloadTaskListener createSpeedListener(int id) {
        if (isNewListenerEnabled()) {
            return new ListenerBunch2(id);
        } else {
            return new ListenerBunch(id);
        }
    }

    /**
     * Returns "main" when the process name equals the package name. Otherwise it strips
     * "<package>:" and lowercases the rest, so a process name that cannot be found yields an empty
     * string.
     */
    @NonNull
    public static String getProcessSuffix(@NonNull Context context) {
        String focusProcessName = getCurrentProcessName(context);
        String packageName = context.getPackageName();
        return TextUtils.equals(packageName, focusProcessName) ? "main" : focusProcessName.replace(packageName + ":", "").toLowerCase();
    }

    /**
     * Maps the okdownload status to 2 for running, 4 for paused, 8 for completed, and 1 for every
     * other status.
     */
    public static int getStatusCode(@NonNull am_okdownload.DownloadTask task) {
        StatusUtil.Status value = StatusUtil.getStatus(task);
        switch (value) {
            case RUNNING:
                return 2;
            case PAUSED:
                return 4;
            case COMPLETED:
                return 8;
        }
        return 1;
    }

    /**
     * Returns false when there is no application context or when the current process name cannot
     * be found.
     */
    public static boolean isMainProcess() {
        Context context = AppContext.getContext();
        if (context != null) {
            return TextUtils.equals(getCurrentProcessName(context), context.getPackageName());
        }
        IrisLogger.info("Iris.Utils", "isMainProcess: Context is null, IrisDownloadService not initialed.");
        return false;
    }

    /**
     * The flag is read once from the experiment provider, defaulting to false, and then served
     * from the AtomicBoolean.
     */
    private static boolean isNewListenerEnabled() {
        if (newListenerEnabled == null) {
            synchronized (IrisUtils.class) {
                newListenerEnabled = new AtomicBoolean(ExpConfigManager.getExpProvider().isFlowControl("ab_iris_use_new_listener_6030", false));
            }
        }

        return newListenerEnabled.get();
    }

    /**
     * Returns false only when an active network exists and reports itself not connected. A missing
     * context, ConnectivityManager or active network all yield true.
     */
    public static boolean isNetworkConnected() {
        Context context = AppContext.getContext();
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    return activeNetworkInfo.isConnected();
                }
                return true;
            } else {
                IrisLogger.info("Iris.Utils", "isNoNetwork: try to get ConnectivityManager failed, manager is null.");
                return true;
            }
        } else {
            IrisLogger.info("Iris.Utils", "isNoNetwork: Context is null, The IrisDownloadService may not been initialed.");
            return true;
        }
    }

    /**
     * Works on the cached savePath. A regular file sitting there is deleted and reported with code
     * 10, then the directory is created if absent. getDefaultSavePath must have filled the path
     * beforehand.
     */
    public static synchronized void ensureSavePathDirectory() {
        File file = new File(savePath);
        if (file.exists() && !file.isDirectory()) {
            IrisLogger.info("Iris.Utils", "delete illegal file:" + file.delete());
            IrisErrorReporter.report(10, "Default filepath is File.");
        }

        if (!file.exists()) {
            IrisLogger.info("Iris.Utils", "create default directory:" + file.mkdirs());
        }
    }

    /**
     * Joins each header's values with "|", so {"Accept": ["a", "b"]} becomes "a|b". Entries with a
     * null key are dropped, and an empty value list gives an empty string.
     */
    @NonNull
    public static Map<String, String> flattenHeaders(@NonNull Map<String, List<String>> map) {
        HashMap<String, String> hashMap = new HashMap<>();
        for (Map.Entry<String, List<String>> next : map.entrySet()) {
            if (next.getKey() != null) {
                StringBuilder stringBuilder = new StringBuilder();
                Iterator<String> it = next.getValue().iterator();
                if (it.hasNext()) {
                    stringBuilder.append(it.next());
                }
                while (it.hasNext()) {
                    stringBuilder.append("|");
                    stringBuilder.append(it.next());
                }
                hashMap.put(next.getKey(), stringBuilder.toString());
            }
        }
        return hashMap;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    @NonNull
    public static Gson getGson() {
        return gson;
    }

    /**
     * Read from the experiment provider on every call, defaulting to true, unlike the cached
     * listener flag.
     */
    public static boolean isTopOfQueueEnabled() {
        return ExpConfigManager.getExpProvider().isFlowControl("ab_iris_top_of_queue_5700", true);
    }

    /**
     * Wraps the pool's sub-executor for one business tag; execute and submit pass the task name
     * straight through.
     */
    public static class ThreadExecutor {
        private final xmg.mobilebase.threadpool.ThreadExecutor pool;

        public ThreadExecutor(@NonNull SubThreadBiz subThreadBiz) {
            pool = ThreadPool.getInstance().getSubExecutor(subThreadBiz);
        }

        public void execute(@NonNull String name, @NonNull Runnable runnable) {
            pool.execute(name, runnable);
        }

        @NonNull
        public Future<?> submit(@NonNull String name, @NonNull Runnable runnable) {
            return pool.submit(name, runnable);
        }
    }
}
