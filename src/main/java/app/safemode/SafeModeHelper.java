/*
 * Deletes app data on disk for safe-mode recovery, at three strengths. The lightest removes only
 * the two config directories beside files. The middle one removes cache and webview data plus
 * everything under files except a whitelist. The strongest removes the whole parent of the files
 * directory. Every path comes from getFilesDir on the context returned by getContext. The two
 * async entry points post to one lazily started HandlerThread, so their cleanups run one after
 * another in posting order and then call the given runnable on that thread; the sync entry point
 * runs on the caller's thread.
 */
package app.safemode;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.config6.AppContext;

/**
 * 负责修改本地文件
 */
public class SafeModeHelper {


    /**
     * Set by init in the main process only. When it is null, getContext falls back to AppContext.
     */
    static Context appContext;
    /**
     * Created lazily by getHandler and reused for every async cleanup; its looper belongs to the
     * SafeMode#Sub thread.
     */
    static Handler handler;

    /**
     * Path suffixes kept by cleanFiles. isWhiteListed matches them with endsWith on the absolute
     * path, so an entry whose path ends in files/papm is kept together with all its contents.
     */
    private static final List<String> whiteList = Arrays.asList(
            "files/papm",
            "files/iris",
            "files/pddtms/xlog",
            "files/safemode",
            "files/mmkv/tms_common",
            "files/mmkv/tms_common.crc");

    /**
     * Reached through fixCleanAbConfigFilesSync on the caller's thread; app_mango and app_abc sit
     * beside files and are removed whole, since no whitelist is passed.
     */
    private static void cleanAbConfigFiles() {
        // 清理算法配置文件
        Context context = getContext();
        if (context.getFilesDir() == null) {
            return;
        }
        File filesDir = context.getFilesDir();
        File parentDir = filesDir.getParentFile();
        if (parentDir == null) {
            return;
        }
        Log.i("SafeModeHelper", "cleanAbConfigFiles()");
        File mangoConfigFileDir = new File(parentDir, "app_mango");
        File algoConfigFileDir = new File(parentDir, "app_abc");
        deleteRecursively(mangoConfigFileDir, null);
        deleteRecursively(algoConfigFileDir, null);
    }

    /**
     * Empties the parent of the files directory with no whitelist, so files, cache, databases,
     * shared_prefs and anything else there are removed; ensureDataDirs then recreates those four
     * as empty directories.
     */
    @WorkerThread
    private static void cleanAllData() {
        Context context = getContext();
        File filesDir = context.getFilesDir();
        if (filesDir == null) {
            return;
        }
        File parentDir = context.getFilesDir().getParentFile();
        if (parentDir == null) {
            return;
        }
        Log.i("SafeModeHelper", "getAllFilesDir() " + parentDir.getAbsolutePath());
        File[] files = parentDir.listFiles();
        // listFiles gives null on an I/O error or when parentDir is not a directory; then nothing
        // is deleted, but the directories are still recreated.
        if(files != null && files.length > 0) {
            for(File file : files) {
                Log.i("SafeModeHelper", "deleteFile " + file.getAbsolutePath());
                deleteRecursively(file, null);
            }
        }
        ensureDataDirs();
    }

    /**
     * The cache directory itself is deleted once emptied, and app_webview beside it is removed
     * whole.
     */
    @WorkerThread
    private static void cleanCache() {
        Context context = getContext();
        if (context.getCacheDir() == null) {
            return;
        }
        // 清理 cache
        File cacheDir = context.getCacheDir();
        Log.i("SafeModeHelper", "cleanCache getCacheDir() " + cacheDir.getAbsolutePath());
        deleteRecursively(cacheDir, null);
        // 清理 webview
        File parentDir = cacheDir.getParentFile();
        if (parentDir != null) {
            File webviewDir = new File(parentDir, "app_webview");
            deleteRecursively(webviewDir, null);
        }
    }

    /**
     * Keeps only whitelisted paths under files, then removes the same two config directories as
     * cleanAbConfigFiles.
     */
    @WorkerThread
    private static void cleanFiles() {
        Context context = getContext();
        if (context.getFilesDir() == null) {
            return;
        }
        File filesDir = context.getFilesDir();
        String absolutePath = filesDir.getAbsolutePath();
        Log.i("SafeModeHelper", "cleanFiles() " + absolutePath + ", whiteList=" + whiteList);
        // filesDir stays whenever something inside it was kept, either through the ignore flag or
        // because File.delete refuses a non-empty directory; when no whitelisted path is present,
        // files is emptied and deleted.
        deleteRecursively(filesDir, whiteList);
        // 清理 mango 和 abc 文件
        File parentDir = filesDir.getParentFile();
        if (parentDir == null) {
            return;
        }
        File mangoConfigFileDir = new File(parentDir, "app_mango");
        File algoConfigFileDir = new File(parentDir, "app_abc");
        deleteRecursively(mangoConfigFileDir, null);
        deleteRecursively(algoConfigFileDir, null);
    }

    /**
     * Called only from cleanAllData, after it found a non-null parent; mkdirs returns false
     * without error if a directory already exists.
     */
    private static void ensureDataDirs() {
        Context context = getContext();
        File filesDir = context.getFilesDir();
        if (filesDir == null) {
            return;
        }
        File parentDir = filesDir.getParentFile();
        new File(parentDir, "files").mkdirs();
        new File(parentDir, "cache").mkdirs();
        new File(parentDir, "databases").mkdirs();
        new File(parentDir, "shared_prefs").mkdirs();
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete refuses
     * non-empty directories. ignoreList is checked against each child, not against file itself.
     * Any Throwable is logged and swallowed, so a failure ends only the call it happens in and the
     * parent's loop goes on with the next sibling.
     */
    private static void deleteRecursively(File file, @Nullable List<String> ignoreList) {
        try {
            if (file == null) {
                return;
            }
            boolean ignore = false;
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if ((children != null) && (children.length > 0)) {
                    for (File child : children) {
                        if (isWhiteListed(child, ignoreList)) {
                            Log.i("SafeModeHelper", "deleteFile.ignore[dir] " + child.getAbsolutePath());
                            // A whitelisted child keeps this directory. The flag covers direct
                            // children only, so a kept entry deeper down leaves its ancestors
                            // non-empty, and their delete fails and is logged instead.
                            ignore = true;
                            continue;
                        }
                        deleteRecursively(child, ignoreList);
                    }
                }
                Log.d("SafeModeHelper", "deleteDir " + file.getAbsolutePath());
            }
            if (ignore) {
                Log.i("SafeModeHelper", "deleteFile file ignored hasIgnoreChild:" + file.getAbsolutePath());
                return;
            }
            // For a plain file this is the only step; for a directory it succeeds only if every
            // child was removed.
            if (!file.delete()) {
                Log.i("SafeModeHelper", "deleteFile file failed " + file.getAbsolutePath());
            }
        } catch (Throwable e) {
            Log.e("SafeModeHelper", "deleteFile", e);
        }
    }


    /**
     * Runs on the calling thread, unlike the two async fixes, and returns once both deletion
     * attempts finish.
     */
    public static void fixCleanAbConfigFilesSync() {
        Log.i("SafeModeHelper", "fixCleanAbConfigFilesSync");
        cleanAbConfigFiles();
        Log.i("SafeModeHelper", "fixCleanAbConfigFilesSync done");
    }

    /**
     * The runnable runs on the SafeMode#Sub thread after cleanAllData, not on the caller's thread.
     */
    public static void fixCleanAllAsync(@NonNull Runnable runnable) {
        Log.i("SafeModeHelper", "fixCleanAll");
        getHandler().post(() ->  runCleanAll(runnable));
    }

    public static void fixCleanFilesAsync(@NonNull Runnable runnable) {
        Log.i("SafeModeHelper", "fixCleanFiles");
        getHandler().post(() ->  runCleanFiles(runnable));
    }

    static Context getContext() {
        return appContext != null ? appContext : AppContext.getContext();
    }

    private static boolean isWhiteListed(File file, @Nullable List<String> ignoreList) {
        // A null or empty list means nothing is whitelisted, which is how callers ask for a full
        // delete.
        if (file == null || ignoreList == null || ignoreList.size() == 0) {
            return false;
        }
        for (String ignoreDir : ignoreList) {
            if (file.getAbsolutePath().endsWith(ignoreDir)) {
                return true;
            }
        }
        return false;
    }

    private static void runCleanAll(Runnable runnable) {
        cleanAllData();
        Log.i("SafeModeHelper", "fixCleanAll done");
        runnable.run();
    }

    /**
     * The cache is cleaned before files, and both finish on the handler thread before the callback
     * runs.
     */
    private static void runCleanFiles(Runnable runnable) {
        cleanCache();
        cleanFiles();
        Log.i("SafeModeHelper", "fixCleanFiles done");
        runnable.run();
    }

    static Handler getHandler() {
        if (handler == null) {
            // The second argument is the thread priority; the thread must be started before
            // getLooper, which blocks until the looper exists.
            HandlerThread thread = new HandlerThread("SafeMode#Sub", 5);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /**
     * Called from SafeModeManager.init in the main process.
     */
    static void setContext(Context context) {
        SafeModeHelper.appContext = context;
    }
}
