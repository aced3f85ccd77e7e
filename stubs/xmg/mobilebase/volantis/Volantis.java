package xmg.mobilebase.volantis;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.melvetor.bg.base.util.AppStateMonitor;
import com.melvetor.bg.mbasic.logger.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.upgrade.AppUpgradeHttpClient;
import app.upgrade.AppUpgradeReporter;
import app.upgrade.ui.UpgradeViewHolder;
import upgrade.iris.IrisUpgradeFacade;
import upgrade.util2.FileMd5Util;
import xmg.mobilebase.app_upgrade.UpgradePrefs;
import xmg.mobilebase.app_upgrade.http.ReportAction;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;
import xmg.mobilebase.common_upgrade.UpgradeHostProvider;
import xmg.mobilebase.common_upgrade.app_upgrade.bean.AppUpgradeInfo;
import xmg.mobilebase.common_upgrade.upgrade.bean.PatchUpgradeInfo;
import xmg.mobilebase.irisinterface.IrisCallback;
import xmg.mobilebase.irisinterface.IrisCallerHolder;
import xmg.mobilebase.irisinterface.IrisCallerInfo;
import xmg.mobilebase.irisinterface.IrisClient;
import xmg.mobilebase.irisinterface.IrisRequest;
import xmg.mobilebase.irisinterface.IrisResult;

/**
 * Stand-in for the maker's upgrade SDK (app upgrades and patches; not served). It does the SDK's
 * work through the tree's upgrade pieces: a check asks the upgrade host
 * (AppUpgradeHttpClient.fetchUpgradeInfo, with the app's custom params and the internal number of
 * the last request); the callback hears event 1 with the answer, or null when nothing newer than
 * the running internal number is offered; then, unless the callback handles it, the prompt
 * (UpgradeViewHolder in a dialog, without cancel for a "Force" upgrade) shows over the activity
 * given, or on an automatic check over the activity in front (checkAlert shows one still pending).
 * Taking it tells the callback event 3, downloads the APK into the app's files through Iris, reports
 * the steps (AppUpgradeReporter) and hands the file to the config's installer with an intent that
 * views it as a package archive (through the app's FileProvider, read permission granted).
 * checkValroBex asks the host for a patch ("/api/app/v1/patch"); an offered one goes to the
 * PatchListener and is downloaded through IrisUpgradeFacade, whose callback hands the file to
 * onPatchDownload.
 */
public class Volantis {
    private static final String TAG = "Volantis";
    private static volatile Volantis instance;

    private final Context context;
    private volatile VolantisConfig config;
    private final Map<String, Object> customParams = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    /** Offered by the last check and not yet taken. */
    private volatile AppUpgradeInfo pending;
    /** The prompt on screen (main thread only). */
    private Dialog prompt;
    /** The last patch download, so a patch already there is not fetched again. */
    private IrisCallerHolder<IrisResult> patchCaller;

    private Volantis(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Volantis getInstance(Context context) {
        if (instance == null) {
            synchronized (Volantis.class) {
                if (instance == null) {
                    instance = new Volantis(context);
                }
            }
        }
        return instance;
    }

    public void init(VolantisConfig config) {
        this.config = config;
        Log.info(TAG, "init");
    }

    public void setCustomParams(@Nullable Map<String, Object> params) {
        synchronized (customParams) {
            customParams.clear();
            if (params != null) {
                customParams.putAll(params);
            }
        }
    }

    public void checkUpgrade() {
        check(false, null);
    }

    public void checkUpgradeManual(Activity activity) {
        check(true, activity);
    }

    public void checkUpgradeManual(Fragment fragment) {
        check(true, fragment.getActivity());
    }

    private void check(boolean manual, @Nullable Activity activity) {
        VolantisConfig current = config;
        String mode = manual ? "manual" : "auto";
        Map<String, Object> params;
        synchronized (customParams) {
            params = new HashMap<>(customParams);
        }
        UpgradePrefs prefs = UpgradePrefs.getInstance();
        long lastReqInternalNo = prefs.getLastReqInternalNo();
        prefs.setLastReqInternalNo(Foundation.instance().appTools().internalNo());
        AppUpgradeHttpClient.getInstance().fetchUpgradeInfo(manual, params, new QuickCall.ResponseCallback<AppUpgradeInfo>() {
            @Override
            public void onResponse(@Nullable QuickHttpResult<AppUpgradeInfo> result) {
                if (result == null || !result.isSuccessful()) {
                    onFailure(new IOException("HTTP " + (result != null ? result.getCode() : 0)));
                    return;
                }
                AppUpgradeInfo info = result.getBody();
                if (info != null && info.upgradeInternalNo <= Foundation.instance().appTools().internalNo()) {
                    info = null;
                }
                Log.info(TAG, "check upgrade (%s): %s", mode, info != null ? info : "nothing newer");
                pending = info;
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("mode", mode);
                if (!current.appUpgradeCallback.onEvent(1, info, eventParams) && info != null) {
                    showPrompt(activity, info);
                }
            }

            @Override
            public void onFailure(@Nullable IOException e) {
                Log.info(TAG, "check upgrade (%s) failed: %s", mode, e);
            }
        }, lastReqInternalNo);
    }

    /**
     * Shows the prompt of the upgrade offered by the last check and not yet taken, if any.
     */
    public void checkAlert(Activity activity, @Nullable Map<String, String> extra) {
        AppUpgradeInfo info = pending;
        if (info != null) {
            showPrompt(activity, info);
        } else {
            Log.info(TAG, "checkAlert: no pending upgrade");
        }
    }

    public void checkAlert(Fragment fragment, @Nullable Map<String, String> extra) {
        checkAlert(fragment.getActivity(), extra);
    }

    private void showPrompt(@Nullable Activity given, AppUpgradeInfo info) {
        mainHandler.post(() -> {
            Activity activity = given != null ? given : AppStateMonitor.getInstance().getCurrentActivity();
            if (activity == null || activity.isFinishing()) {
                Log.info(TAG, "no activity to show the upgrade over");
                return;
            }
            if (prompt != null) {
                prompt.dismiss();
            }
            boolean force = AppUpgradeInfo.UPGRADE_TYPE_FORCE.equalsIgnoreCase(info.upgradeType);
            UpgradeViewHolder holder = new UpgradeViewHolder(activity, info);
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(holder.getRootView());
            dialog.setCancelable(!force);
            if (force) {
                holder.hideCancel();
            }
            holder.setCancelListener(v -> dialog.dismiss());
            holder.setOkListener(v -> {
                if (!force) {
                    dialog.dismiss();
                }
                takeUpgrade(info);
            });
            prompt = dialog;
            dialog.show();
        });
    }

    private void takeUpgrade(AppUpgradeInfo info) {
        VolantisConfig current = config;
        pending = null;
        if (current.appUpgradeCallback.onEvent(3, info, null)) {
            return;
        }
        File downloaded = downloadedApk(info.md5);
        if (downloaded != null) {
            install(current, downloaded);
            return;
        }
        AppUpgradeReporter reporter = AppUpgradeReporter.getInstance(context);
        File apk = new File(new File(context.getFilesDir(), "volantis"), "upgrade_" + info.buildNo + ".apk");
        IrisCallerHolder<IrisResult> caller = IrisClient.getInstance().newCall(new IrisRequest.Builder()
                .url(info.url).business("app_upgrade").tag(TAG)
                .saveDir(apk.getParent()).fileName(apk.getName()).appData(gson.toJson(info)).build());
        reporter.reportAction(ReportAction.DownloadBegin, info);
        if (caller == null) {
            reporter.reportAction(ReportAction.DownloadFail, info);
            return;
        }
        caller.enqueue(new IrisCallback<IrisResult>() {
            @Override
            public void onCompleted(@Nullable IrisResult result) {
                File file = downloadedApk(info.md5);
                Log.info(TAG, "upgrade download %s: %s", file != null ? "ok" : "failed", result);
                reporter.reportAction(file != null ? ReportAction.DownloadOk : ReportAction.DownloadFail, info);
                if (file != null) {
                    install(current, file);
                }
            }

            @Override
            public void onProgress(long current, long total) {
            }
        });
    }

    private void install(VolantisConfig current, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        current.installer.install(context, intent, "apk", apk, true);
    }

    /**
     * Asks the upgrade host for a patch of the running build.
     */
    public void checkValroBex() {
        VolantisConfig current = config;
        QuickCall.newBuilderWithDefaults(UpgradeHostProvider.getHost() + "/api/app/v1/patch")
                .setBody(Foundation.instance().resourceSupplier().newJsonBuilder()
                        .put("version", current.patchIdentityKey)
                        .put("patch_version", current.patchIdentityValue)
                        .put("internal_no", Foundation.instance().appTools().internalNo())
                        .build())
                .build()
                .enqueue(new QuickCall.ResponseCallback<PatchUpgradeInfo>() {
                    @Override
                    public void onResponse(@Nullable QuickHttpResult<PatchUpgradeInfo> result) {
                        PatchUpgradeInfo info = result != null && result.isSuccessful() ? result.getBody() : null;
                        Log.info(TAG, "check patch: %s", info != null && !TextUtils.isEmpty(info.url) ? info : "none");
                        if (info != null && !TextUtils.isEmpty(info.url)) {
                            current.patchListener.onPatchReceived(info);
                            downloadPatch(current, info);
                        }
                    }

                    @Override
                    public void onFailure(@Nullable IOException e) {
                        Log.info(TAG, "check patch failed: %s", e);
                    }
                });
    }

    private synchronized void downloadPatch(VolantisConfig current, PatchUpgradeInfo info) {
        IrisUpgradeFacade task = new IrisUpgradeFacade(context, current.patchReporter, info);
        IrisCallerInfo last = patchCaller != null ? patchCaller.getCallerInfo() : null;
        if (!task.shouldDownload(last != null && new File(last.getFilePath()).isFile() ? last : null)) {
            return;
        }
        try {
            IrisCallerHolder<IrisResult> caller = IrisClient.getInstance().newCall(new IrisRequest.Builder()
                    .url(info.url).business(task.getBizName()).tag(TAG).saveDir(task.getSavePath())
                    .md5(info.md5).checkMd5(true).appData(gson.toJson(info)).build());
            task.onBeginDownload(caller.getCallerInfo().getFilePath());
            caller.enqueue(task.getDownloadCallback());
            patchCaller = caller;
        } catch (Exception e) {
            task.onBeginDownloadError(e);
        }
    }

    public boolean hasDownloaded(@Nullable String md5) {
        return downloadedApk(md5) != null;
    }

    @Nullable
    private File downloadedApk(@Nullable String md5) {
        File[] files = new File(context.getFilesDir(), "volantis").listFiles();
        if (md5 != null && files != null) {
            for (File file : files) {
                if (md5.equalsIgnoreCase(FileMd5Util.getFileMd5(file))) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Takes the prompt off the screen of the activity that leaves.
     */
    public void releaseCheck() {
        mainHandler.post(() -> {
            if (prompt != null) {
                prompt.dismiss();
                prompt = null;
            }
        });
    }
}
