/*
 * Counts launches that reach the foreground without later being cleared, and uses that persisted
 * count to decide whether the next launch runs in safe mode and which fixes it applies. init runs
 * in the main process only: it reads the count from the safe_mode_config preferences, keeps a
 * snapshot that never changes and listens for app state. The first foreground raises the stored
 * count by one, checks the build revision and schedules a timeout. The timeout or a move to
 * background then calls reset, which normally writes zero. A launch that ends before either reset
 * leaves its increment behind, so the next init sees a higher count.
 */
package app.safemode;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvetor.bg.app.provider.TmsLogConfigProvider;
import com.melvetor.bg.app.provider.TmsReportInfoProvider;
import com.melvetor.bg.app.GalerieInit;
import com.melvetor.bg.app.IrisInit;
import com.melvetor.bg.base.util.AppInfo;
import com.melvetor.bg.base.util.AppStateMonitor;
import app.network9.UrlUtils2;
import com.melvetor.bg.helper.network.DomainUrlProvider;
import com.melvetor.bg.mbasic.XlogApi;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.melvetor.bg.mbasic.upgrade.AppUpgradeApi;
import com.melvetor.bg.safemode.ResetReason;
import com.melvetor.bg.safemode.SafeModeLevel;

import remoteconfig.ProcessUtils;
import app.thread.ThreadUtil2;
import upgrade.UpgradeInfoProvider;
import xmg.mobilebase.xlog.XlogHostProvider;

public class SafeModeManager implements SafeModeStrategy, AppStateMonitor.Listener {
    private static final String TAG = "SafeModeManager";

    private static final String MMKV_NAME = "safe_mode_config";

    private static final String KV_CONTENT_KEY_ABORTED_COUNT = "aborted_count_key";
    private static final String KV_CONTENT_KEY_LAST_BUILD_GIT_REV = "app_git_rev_key";
    private static final String KV_CONTENT_KEY_UPLOAD_XLOG = "upload_xlog_key";

    private SharedPreferences preferences;

    /**
     * Once true, every reset other than MANUAL returns at once, so the count is cleared at most
     * once per process.
     */
    private boolean resetDone = false;

    private boolean firstForeground = true;
    /**
     * Live count, written by addAbortedCount and reset; it starts from the stored value, and the
     * snapshot is not updated with it.
     */
    private int abortedCount;

    /**
     * A snapshot of 2 or more means safe mode, and 3 or more means TWO_LEVEL. Example: two
     * launches in a row end before any reset, so the next init reads 2, isInSafeMode is true and
     * the level is ONE_LEVEL.
     */
    private final int abortThresholdLow = 2;
    private final int abortThresholdHigh = 3;

    /**
     * Snapshot from init. Level and safe-mode checks read it, so they stay fixed for the process
     * even after reset writes a new count.
     */
    private int initialAbortedCount;


    /**
     * commit writes synchronously, so the increment is on disk before the launch goes on; outside
     * the main process preferences is null and this does nothing.
     */
    private void addAbortedCount() {
        if (preferences == null) return;
        abortedCount++;
        boolean isSuccess = preferences.edit().putInt(KV_CONTENT_KEY_ABORTED_COUNT, abortedCount).commit();
        Log.info(TAG, "addAbortedCount ,isSuccess = %s", isSuccess);
    }



    private void checkGitRevision() {
        if (preferences == null) return;
        String gitRevLast = preferences.getString(KV_CONTENT_KEY_LAST_BUILD_GIT_REV, "");
        String gitRevNow = AppInfo.getGitRevision();

        Log.info(TAG, String.format("gitRevLast：%s,gitRevNow：%s", gitRevLast, gitRevNow));
        // An empty stored revision, as on a first run, only records the current one. A changed
        // revision resets with APP_UPGRADE, which zeroes the count that addAbortedCount just
        // raised, even in safe mode unless a reset already happened, and turns xlog upload back
        // on.
        if (!TextUtils.isEmpty(gitRevLast) && !gitRevLast.equalsIgnoreCase(gitRevNow)) {
            // 清理安全模式配置
            reset(ResetReason.APP_UPGRADE);
            preferences.edit().putBoolean(KV_CONTENT_KEY_UPLOAD_XLOG, true).commit();
        }
        preferences.edit().putString(KV_CONTENT_KEY_LAST_BUILD_GIT_REV, gitRevNow).commit();
    }

    @Override
    public void init(Context context) {
        //只在主进程初始化
        if (!context.getPackageName().equals(ProcessUtils.getProcessName(context, android.os.Process.myPid()))) {
            return;
        }
        Log.debug(TAG, "init");
        preferences = context.getSharedPreferences(MMKV_NAME, Context.MODE_MULTI_PROCESS);
        abortedCount = preferences.getInt(KV_CONTENT_KEY_ABORTED_COUNT, 0);
        // 缓存一份初始计数
        initialAbortedCount = abortedCount;

        Log.info(TAG, "init abortedCount = %s", abortedCount);
        SafeModeHelper.setContext(context);
        // Listening starts only after preferences is set, so the callbacks find it ready.
        AppStateMonitor.getInstance().addListener(this);
    }


    @Override
    public void onAppForeground(boolean foreground) {
        Log.debug(TAG, "onAppForeground foreground = %s", foreground);
        if (foreground) {
            // Only the first foreground of a process counts a launch; later ones return here,
            // while every background still calls reset.
            if (!firstForeground) {
                return;
            }
            firstForeground = false;
            // The increment comes before checkGitRevision, so an upgrade reset also clears this
            // launch's count.
            addAbortedCount();
            checkGitRevision();
            // onTimeout runs after a delay of 10 * 1000 and resets with OVER_TEN_SECOND.
            ThreadUtil2.postDelayed(this::onTimeout, 10 * 1000);
        } else {
            reset(ResetReason.USER_BACKGROUND);
        }
    }

    @Override
    public SafeModeLevel getSafeModeLevel() {
        // Reads the init snapshot, so the level stays fixed after reset writes. Counts 0 and 1
        // also give ONE_LEVEL, and before init the snapshot is 0.
        return initialAbortedCount >= abortThresholdHigh ? SafeModeLevel.TWO_LEVEL : SafeModeLevel.ONE_LEVEL;
    }

    @Override
    public boolean shouldUploadXlog() {
        if (preferences == null) return false;
        // Defaults to true while the key has never been written.
        return preferences.getBoolean(KV_CONTENT_KEY_UPLOAD_XLOG, true);
    }



    @Override
    public void reset(ResetReason reason) {
        if (preferences == null) return;
        Log.debug(TAG, reason.name());
        // MANUAL clears the count even after an earlier reset, and marks the process as reset.
        if (reason == ResetReason.MANUAL) {
            resetDone = true;
            boolean isSuccess = preferences.edit().putInt(KV_CONTENT_KEY_ABORTED_COUNT, 0).commit();
            Log.info(TAG, "resetAbortedCount ,reason = %s,isSuccess = %s", reason.name(), isSuccess);
            abortedCount = 0;
            return;
        }
        if (resetDone) {
            Log.debug(TAG, "already reset return");
            return;
        }

        // In safe mode, a timeout, a move to background or a failed security check does not zero
        // the count.
        if (isInSafeMode() && (reason == ResetReason.OVER_TEN_SECOND || reason == ResetReason.USER_BACKGROUND || reason == ResetReason.SECURITY_CHECK_FAILED)) {
            //只有一级安全模式可以减1
            if (getSafeModeLevel() == SafeModeLevel.ONE_LEVEL) {
                resetDone = true;
                // Only level one writes here, and at that level the snapshot is 2. Example: init
                // read 2 and the first foreground raised abortedCount to 3, so 2 is written and
                // the next launch is again in safe mode at level one. The abortedCount field is
                // not changed. At TWO_LEVEL nothing is written and resetDone stays false.
                int newValue = abortedCount >= abortThresholdHigh ? abortedCount - 1 : 0;
                boolean isSuccess = preferences.edit().putInt(KV_CONTENT_KEY_ABORTED_COUNT, newValue).commit();
                Log.info(TAG, "resetAbortedCount ,reason = %s,isSuccess = %s", reason.name(), isSuccess);
            }
            return;
        }
        // Reached outside safe mode, or in safe mode for any other reason such as APP_UPGRADE.
        resetDone = true;
        boolean isSuccess = preferences.edit().putInt(KV_CONTENT_KEY_ABORTED_COUNT, 0).commit();
        Log.info(TAG, "resetAbortedCount ,reason = %s,isSuccess = %s", reason.name(), isSuccess);
        abortedCount = 0;
    }

    @Override
    public void applyFixes(Context context) {
        // Chooses by level only and does not check isInSafeMode. Level one cleans cache and files
        // on the helper thread while the log, report and upgrade modules, Iris and Galerie are
        // initialized here. Level two only wipes the app data directory.
        if (getSafeModeLevel() == SafeModeLevel.ONE_LEVEL) {
            // 基本修复 轻量初始化
            SafeModeHelper.fixCleanFilesAsync(new Runnable() {
                @Override
                public void run() {
                    android.util.Log.i(TAG, "safemode fixCleanFilesAsync finished");
                }
            });
            // 初始化 log 模块
            ModuleApi.get(XlogApi.class).init(new TmsLogConfigProvider(), new XlogHostProvider() {
                @NonNull
                @Override
                public String getUploadHost() {
                    // The upload host comes from the Galerie upload URL through UrlUtils2.getHost.
                    return UrlUtils2.getHost(DomainUrlProvider.getInstance().getGalerieUploadUrl());
                }

                @NonNull
                @Override
                public String getLogHost() {
                    return "log.market.example";
                }

            });
            ModuleApi.get(ReportApi.class).init(new TmsReportInfoProvider());
            ModuleApi.get(AppUpgradeApi.class).init(new UpgradeInfoProvider());
            IrisInit.initIris();
            GalerieInit.initGalerie();

        } else if (getSafeModeLevel() == SafeModeLevel.TWO_LEVEL) {
            //全面清理
            SafeModeHelper.fixCleanAllAsync(new Runnable() {
                @Override
                public void run() {
                    android.util.Log.i(TAG, "safemode fixCleanAllAsync finished");
                }
            });
        }
    }


    private void onTimeout() {
        reset(ResetReason.OVER_TEN_SECOND);
    }
    public SafeModeManager() {
    }


    @Override
    public boolean isInSafeMode() {
        return initialAbortedCount >= abortThresholdLow;
    }

    @Override
    public void disableXlogUpload() {
        // 关闭 xlog 上传
        if (preferences == null) return;
        // checkGitRevision sets this back to true when the build revision changes.
        preferences.edit().putBoolean(KV_CONTENT_KEY_UPLOAD_XLOG, false).commit();
    }
}
