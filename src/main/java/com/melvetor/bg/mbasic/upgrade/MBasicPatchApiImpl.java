package com.melvetor.bg.mbasic.upgrade;

import android.content.Context;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.logger.Log;
import com.google.auto.service.AutoService;
import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.lib.tinker.TinkerApplicationHelper;

import app.config6.AppContext;
import app.thread.ThreadUtil2;
import uk.KillManager;
import wk.PatchInstaller;
import xmg.mobilebase.common_upgrade.PatchCallback;
import xmg.mobilebase.common_upgrade.report.PatchReportAction;
import xmg.mobilebase.common_upgrade.upgrade.bean.PatchUpgradeInfo;
import xmg.mobilebase.tinker_upgrade.TinkerUpgradeUtil;
import xmg.mobilebase.volantis.Volantis;

/**
 * Kill checks stay inert until initInner has registered the patch install.
 */
@AutoService({AppPatchApi.class})
public class MBasicPatchApiImpl implements AppPatchApi {
    static final String TAG = "MBasicUpgradePatch";

    // Both fields are written by the posted task and read by callers on other threads, hence
    // volatile.
    private volatile Volantis volantis;
    private volatile boolean isInit = false;

    @Override
    public void init(@NonNull Object value) {
        // A non-Volantis value leaves isInit false, so kill calls never act.
        if (!(value instanceof Volantis)) {
            return;
        }
        volantis = (Volantis) value;
        ThreadUtil2.post(this::initInner);
    }

    private void initInner() {
        if (volantis == null) {
            Log.w(TAG, "initInner volantis == null");
            return;
        }
        Context context = AppContext.get();
        volantis.getPages().install(0, TinkerUpgradeUtil.getPatchPath(context), new PatchCallback() {
            @Override
            public void onReportPatchAction(@NonNull PatchReportAction patchReportAction) {
                Log.d(TAG, "onReportPatchAction, action = %s", patchReportAction);
            }

            @Override
            public void onPatchDownload(@NonNull String patchFileFullPath, long patchVersion) {
                Log.d(TAG, "onPatchDownload, fileName = %s,patchVersion = %s", patchFileFullPath, patchVersion);
                // Clear the old patch state before saving the new file so it is not judged by a
                // previous attempt.
                PatchInstaller.resetPatchState(AppContext.get());
                PatchInstaller.savePatchFile(AppContext.get(), patchFileFullPath);
            }

            @Override
            public void onRollBackPatch() {
                Log.d(TAG, "onRollBackPatch");
                PatchInstaller.resetPatchState(AppContext.get());
            }

            @Override
            public void onPatchReceived(@NonNull PatchUpgradeInfo valroBexInfo) {
                Log.d(TAG, "onPatchReceived, valroBexInfo = %s", valroBexInfo);
            }
        }, null);
        // Set last, so checkIfNeedKill only reports true after the install callback is registered.
        isInit = true;
    }

    @Override
    public void installTinker(Object value, long patchVersion, InstallCallback installCallback) {
        // Any other value type makes this a no-op, and installCallback is never called.
        if (value instanceof ApplicationLike) {
            ApplicationLike applicationLike = (ApplicationLike) value;
            PatchInstaller.installFor(applicationLike).
                    setProgressListener(new PatchProgressListener()).
                    setFailureListener(new PatchFailureListener(installCallback)).
                    setStatusListener(new PatchStatusListener(installCallback)).
                    setRecordListener(new ApiRecordUtil(applicationLike.getApplication(), installCallback)).
                    setAutoClean(true).
                    start();
            // Version and install time are recorded right after start, whatever its outcome.
            PatchInstaller.setPatchVersion(patchVersion);
            PatchInstaller.setInstallTime(System.currentTimeMillis());

            // Native libraries are copied only after a successful Tinker load. armeabi-v7a is
            // always copied; arm64-v8a only when the device supports 64-bit.
            if (TinkerApplicationHelper.isTinkerLoadSuccess(applicationLike)) {
                Log.i(TAG, "installNativeLibrary");
                PatchInstaller.installNativeLibrary(applicationLike, "armeabi-v7a");
                if (AbiUtil.supports64Bit()) {
                    PatchInstaller.installNativeLibrary(applicationLike, "arm64-v8a");
                }
            }
        }

    }

    @Override
    public boolean checkIfNeedKill() {
        if (!isInit) {
            return false;
        }
        return KillManager.getInstance().needKill();
    }

    @Override
    public void killSelfIfNeed() {
        if (!isInit) {
            return;
        }
        KillManager.getInstance().killSelf();
    }
}
