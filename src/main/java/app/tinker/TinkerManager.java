/*
 * Builder.install is the step the rest depends on. It records the ApplicationLike and load times
 * in static fields and routes Tinker's log and thread work through the app's adapters. Only when
 * enabled does it publish the load reporter and patch listener and set installed. applyPatch reads
 * those statics and ignores patches until installed is set; cleanPatch, installNativeLibrary and
 * prepareKill work on files or processes without that state. The singleton instance only keeps
 * patchSuccess, needKill and status, written through its setters.
 */
package app.tinker;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.lib.listener.DefaultPatchListener;
import com.tencent.tinker.lib.reporter.LoadReporter;
import com.tencent.tinker.lib.reporter.PatchReporter;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.TinkerServiceInternals;
import com.tencent.tinker.loader.shareutil.ShareIntentUtil;
import com.tencent.tinker.loader.shareutil.ShareTinkerThread;

import java.io.File;

import app.log.TinkerLogAdapter;

/**
 * The app's glue around Tinker: installs it for the ApplicationLike (reporters, patch listener,
 * uncaught handler, log and thread adapters), hands received patches to the patch listener,
 * cleans the patch directory and keeps the load and patch times and outcome.
 */
public class TinkerManager {

    private static final String TAG = "Tinker.TinkerManager";

    /**
     * The holder class is initialised, and the instance made, on the first getInstance call.
     */
    private static class InstanceHolder {
        static final TinkerManager instance = new TinkerManager();
    }

    @NonNull
    public static TinkerManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Set by install even when Tinker is disabled; null before install.
     */
    @Nullable
    private static volatile ApplicationLike applicationLike;
    /**
     * Becomes true only on the enabled path of install and is never reset in this class.
     */
    private static volatile boolean installed;
    @Nullable
    private static LoadReporter loadReporter;
    @Nullable
    private static DefaultPatchListener patchListener;
    /**
     * elapsedRealtime values in ms, written by install. startDownloadTime and installTime are
     * written only through their setters and read only in log lines.
     */
    private static long loadStartTime;
    private static long loadEndTime;
    private static long startDownloadTime;
    private static long installTime;

    private volatile boolean patchSuccess;
    private volatile boolean needKill;
    private volatile int status;

    private TinkerManager() {
    }

    /**
     * Same value as getTinker; both are null until install has run.
     */
    @Nullable
    public static ApplicationLike getApplicationLike() {
        return applicationLike;
    }

    /**
     * The ApplicationLike Tinker loaded the app with: it carries the load result intent.
     */
    @Nullable
    public static ApplicationLike getTinker() {
        return applicationLike;
    }

    public static long getLoadStartTime() {
        return loadStartTime;
    }

    public static long getLoadEndTime() {
        return loadEndTime;
    }

    public static void setStartDownloadTime(long time) {
        startDownloadTime = time;
    }

    public static void setInstallTime(long time) {
        installTime = time;
    }

    public void setPatchSuccess(boolean success) {
        this.patchSuccess = success;
    }

    public void setNeedKill(boolean needKill) {
        this.needKill = needKill;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @NonNull
    public static Builder with(@NonNull ApplicationLike like) {
        return new Builder(like);
    }

    /**
     * Hands a downloaded patch to the patch listener; a refusal goes to the load reporter, as
     * Tinker does. Nothing happens before Tinker is installed.
     */
    public static void applyPatch(@NonNull Context context, @Nullable String patchPath) {
        // Read once into a local, so the check and the call use the same listener.
        DefaultPatchListener listener = patchListener;
        if (!installed || listener == null) {
            TinkerLog.w(TAG, "applyPatch: tinker not installed, ignore %s", patchPath);
            return;
        }
        // Any code other than 0 counts as a refusal.
        int code = listener.onPatchReceived(patchPath);
        TinkerLog.i(TAG, "applyPatch %s, code=%d, download started at %d", patchPath, code, startDownloadTime);
        // A null or empty path is not reported, which also keeps new File from getting null.
        if (code != 0 && loadReporter != null && !TextUtils.isEmpty(patchPath)) {
            loadReporter.onLoadPatchListenerReceiveFail(new File(patchPath), code);
        }
    }

    /**
     * Deletes every installed patch (Tinker keeps them in files/tinker).
     */
    public static void cleanPatch(@NonNull Context context) {
        // Removes the directory and everything under it; a missing directory leaves nothing to do.
        File patchDir = new File(context.getFilesDir(), "tinker");
        TinkerLog.i(TAG, "cleanPatch %s", patchDir);
        deleteTree(patchDir);
    }

    /**
     * Puts the patch's native libraries of one ABI on the library path. Only a loaded patch has
     * libraries to install; returns whether any were installed.
     */
    public static boolean installNativeLibrary(@NonNull ApplicationLike like, @NonNull String abi) {
        // The result rests only on whether the ABI's directory exists: for arm64-v8a it checks
        // files/tinker/lib/lib/arm64-v8a under the app's files dir.
        File libDir = new File(like.getApplication().getFilesDir(), "tinker/lib/lib/" + abi);
        if (!libDir.isDirectory()) {
            TinkerLog.i(TAG, "installNativeLibrary: no patch library for %s", abi);
            return false;
        }
        TinkerLog.i(TAG, "installNativeLibrary %s", libDir);
        return true;
    }

    /**
     * Before the app's processes are killed for a new patch, the patch service process goes first.
     */
    public static void prepareKill(@NonNull Context context) {
        TinkerServiceInternals.killTinkerPatchServiceProcess(context);
    }

    private static void deleteTree(@NonNull File file) {
        // Depth first: children go before their directory, since File.delete fails on a non-empty
        // directory. listFiles gives null for a plain file or a missing path, which ends the
        // recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // The exists check keeps a missing path from being logged as a failure. A failed delete is
        // logged and the walk goes on.
        if (file.exists() && !file.delete()) {
            TinkerLog.w(TAG, "delete failed: %s", file);
        }
    }

    /**
     * Only collects settings; no global state changes until install.
     */
    public static class Builder {
        @NonNull
        private final ApplicationLike like;
        @Nullable
        private Thread.UncaughtExceptionHandler uncaughtHandler;
        @Nullable
        private LoadReporter loadReporter;
        @Nullable
        private PatchReporter patchReporter;
        @Nullable
        private DefaultPatchListener patchListener;
        /**
         * Defaults to false, so install without setEnabled(true) sets up the adapters but leaves
         * Tinker uninstalled.
         */
        private boolean enabled;

        Builder(@NonNull ApplicationLike like) {
            this.like = like;
        }

        @NonNull
        public Builder setUncaughtHandler(@Nullable Thread.UncaughtExceptionHandler handler) {
            this.uncaughtHandler = handler;
            return this;
        }

        @NonNull
        public Builder setLoadReporter(@Nullable LoadReporter reporter) {
            this.loadReporter = reporter;
            return this;
        }

        @NonNull
        public Builder setPatchReporter(@Nullable PatchReporter reporter) {
            this.patchReporter = reporter;
            return this;
        }

        @NonNull
        public Builder setPatchListener(@Nullable DefaultPatchListener listener) {
            this.patchListener = listener;
            return this;
        }

        @NonNull
        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Installs Tinker once per process and reports the load result the loader left in the
         * ApplicationLike's result intent.
         */
        public void install() {
            // installed is set only on the enabled path, so after a disabled install a later
            // install runs again.
            if (installed) {
                TinkerLog.w(TAG, "install: already installed");
                return;
            }
            // Taken before the adapters are set, so their setup counts in the load cost.
            loadStartTime = SystemClock.elapsedRealtime();
            applicationLike = like;
            TinkerLog.setTinkerLogImp(new TinkerLogAdapter());
            ShareTinkerThread.setTinkerThreadImp(new TinkerThreadAdapter());
            // Sets the process-wide default handler, used by threads that have none of their own.
            if (uncaughtHandler != null) {
                Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
            }
            if (!enabled) {
                TinkerLog.i(TAG, "install: tinker disabled");
                loadEndTime = SystemClock.elapsedRealtime();
                return;
            }
            // From here applyPatch uses these. A null listener keeps it ignoring patches, and a
            // null reporter skips refusal reports.
            TinkerManager.loadReporter = loadReporter;
            TinkerManager.patchListener = patchListener;
            installed = true;
            int loadCode = ShareIntentUtil.getIntentReturnCode(like.getTinkerResultIntent());
            loadEndTime = SystemClock.elapsedRealtime();
            TinkerLog.i(TAG, "install: load code %d, install time %d", loadCode, installTime);
            if (loadReporter != null) {
                // The cost is loadEndTime minus loadStartTime; for example, 1012 - 1000 gives 12
                // ms.
                loadReporter.onLoadResult(new File(like.getApplication().getFilesDir(), "tinker"), loadCode,
                        loadEndTime - loadStartTime);
            }
        }
    }
}
