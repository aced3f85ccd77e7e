/*
 * Connects a host-supplied UpgradeApi provider to the Volantis upgrade and patch service, and
 * separately installs Tinker on an ApplicationLike. init stores the provider, then, inside a task
 * posted through ThreadUtil2, builds a VolantisConfig with several callbacks: a patch listener
 * that cleans and applies patches through TinkerManager, a config lookup delegated to the
 * provider, and an app-upgrade callback that records upgrade state in the key-value store. isInit
 * is set only at the end of that task, so every public check before then does nothing or returns
 * false. A forced build number saved by the callback is compared with the running version code the
 * next time init runs.
 */
package com.melvetor.bg.mbasic.upgrade;

import android.app.Activity;
import android.util.Pair;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.config6.AppContext;
import app.tinker2.ProcessKiller;
import app.tinker.TinkerManager;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;
import com.google.auto.service.AutoService;
import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.lib.tinker.TinkerApplicationHelper;

import upgrade.UpgradeApi;
import upgrade.UpgradeListener;
import upgrade.LoadResultReporter;
import upgrade.UpgradePatchReporter;
import upgrade.UncaughtExceptionForwarder;
import upgrade.UpgradePatchListener;

import app.thread.ThreadUtil2;
import app.patch.report.PatchReporter2;

import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.app_upgrade.VersionRange;
import xmg.mobilebase.app_upgrade.AppUpgradeManager;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.common_upgrade.CommonUpgrade;
import xmg.mobilebase.common_upgrade.PatchListener;
import xmg.mobilebase.common_upgrade.report.PatchReportAction;
import xmg.mobilebase.common_upgrade.upgrade.bean.PatchUpgradeInfo;
import xmg.mobilebase.rom_utils.ProcessUtils;
import xmg.mobilebase.volantis.Volantis;
import xmg.mobilebase.volantis.VolantisConfig;

/**
 * Registered as an AppUpgradeApi implementation through AutoService, so callers reach it by
 * service lookup rather than by constructing it.
 */
@AutoService(AppUpgradeApi.class)
public class AppUpgradeApiImpl implements AppUpgradeApi {
    public static final String TAG = "AppUpgradeApiImpl";
    /**
     * Key-value entry holding the newest app internal number the server reported;
     * hasAppUpgradeInfo compares it with the running build.
     */
    private final String KEY_LATEST_APP_INTERNAL_NO = "key_latest_app_internal_no";
    /**
     * Key-value entry holding the build number of a pending forced upgrade; 0 or absent means none
     * is pending.
     */
    private final String KEY_FORCE_UPGRADE_VERSION_CODE = "key_force_upgrade_version_code";
    /**
     * Volatile because it is written inside the posted init task and read by callers on other
     * threads.
     */
    private volatile boolean isInit;
    private UpgradeApi provider;
    private Volantis volantis;

    public AppUpgradeApiImpl() {
    }

    /**
     * Settles a forced upgrade recorded earlier. For example, with 305 stored: running 310 clears
     * the key and reports setUpgradeStatus(310, 305), while running 300 keeps the key and reports
     * setPatchStatus(300, 305).
     */
    private void checkForceUpgradeResult() {
        int versionCode = Foundation.instance().appTools().versionCode();
        int intValue = ModuleApi.get(KvStoreProvider.class).sdk().getInt(KEY_FORCE_UPGRADE_VERSION_CODE, 0);
        if (intValue == 0) {
            return;
        }
        if (versionCode >= intValue) {
            ModuleApi.get(KvStoreProvider.class).sdk().remove(KEY_FORCE_UPGRADE_VERSION_CODE);
            this.provider.setUpgradeStatus(versionCode, intValue);
        } else {
            this.provider.setPatchStatus(versionCode, intValue);
        }
    }

    /**
     * Merges the provider's extra params with a "manualmbasic" flag, stored as the string "true"
     * or "false", and hands them to Volantis before each check. If the provider is null, nothing
     * is set.
     */
    private void fillCustomUpgradeParams(boolean manualmbasic) {
        UpgradeApi upgradeApi = this.provider;
        if (upgradeApi != null) {
            Map<String, Object> extraParams = upgradeApi.getExtraParams();
            if (extraParams == null) {
                extraParams = new HashMap<>();
            }
            extraParams.put("manualmbasic", String.valueOf(manualmbasic));
            this.volantis.setCustomParams(extraParams);
        }
    }

    /**
     * Each Volantis call below is guarded by isInit, and most also by enableUpgrade, because
     * volantis is configured only once the posted init task has finished.
     */
    @Override 
    public void checkAlert(@NonNull Activity activity) {
        if (this.isInit && enableUpgrade()) {
            this.volantis.checkAlert(activity, null);
        }
    }

    @Override 
    public void checkAppUpgrade() {
        if (this.isInit && enableUpgrade()) {
            // false marks an automatic check; the manual variants pass true.
            fillCustomUpgradeParams(false);
            this.volantis.checkUpgrade();
        }
    }

    @Override 
    public void checkAppUpgradeManual(@NonNull Activity activity) {
        if (this.isInit && enableUpgrade()) {
            fillCustomUpgradeParams(true);
            this.volantis.checkUpgradeManual(activity);
        }
    }

    /**
     * Returns false until init completes; after that it reports whether ProcessKiller is enabled.
     */
    @Override 
    public boolean checkIfNeedKill() {
        if (!this.isInit) {
            return false;
        }
        return ProcessKiller.getInstance().isEnabled();
    }

    @Override 
    public void checkValroBex() {
        if (!this.isInit) {
            return;
        }
        this.volantis.checkValroBex();
    }

    /**
     * Returns true only when the stored latest internal number is greater than the running one.
     * For example, stored 120 and running 118 gives true.
     */
    @Override 
    public boolean hasAppUpgradeInfo() {
        if (this.isInit && enableUpgrade()) {
            long latestInternalNo = ModuleApi.get(KvStoreProvider.class).sdk().getLong(KEY_LATEST_APP_INTERNAL_NO);
            long internalNo = Foundation.instance().appTools().internalNo();
            Log.info(TAG, "hasAppUpgradeInfo , currentVersion and latestVersion : %s %s", Long.valueOf(internalNo), Long.valueOf(latestInternalNo));
            return latestInternalNo > internalNo;
        }
        return false;
    }

    /**
     * provider and volantis are assigned immediately; the configuration and isInit are completed
     * later inside the posted task.
     */
    @Override 
    public void init(final UpgradeApi upgradeApi) {
        this.provider = upgradeApi;
        this.volantis = Volantis.getInstance(AppContext.getContext());
        ThreadUtil2.post(() -> {
            VolantisConfig volantisConfig = new VolantisConfig();
            // The patch callbacks reset Tinker before applying a downloaded file, so only the
            // newest patch is applied.
            volantisConfig.setPatchConfig(0, PatchReporter2.create(AppContext.getContext()), new PatchListener() { 

                @Override 
                public void onPatchDownload(String patchFilePath, long patchVersion) {
                    Log.info(TAG, "onPatchDownload,fileName = %s,patchVersion = %s", patchFilePath, Long.valueOf(patchVersion));
                    TinkerManager.cleanPatch(AppContext.getContext());
                    TinkerManager.applyPatch(AppContext.getContext(), patchFilePath);
                }

                @Override 
                public void onReport(PatchReportAction action) {
                }

                @Override 
                public void onPatchClean() {
                    TinkerManager.cleanPatch(AppContext.getContext());
                }

                @Override 
                public void onPatchReceived(PatchUpgradeInfo valroBexInfo) {
                    Log.info(TAG, "onPatchReceived,valroBexInfo = %s", valroBexInfo);
                }
            }, null);
            volantisConfig.setPatchIdentity(upgradeApi.getPatchIdentity());
            volantisConfig.setConfigProvider(new CommonUpgrade.ConfigProvider() { 
                @Override 
                public String getConfig(String key) {
                    return upgradeApi.getConfigValue(key);
                }
            });
            AppUpgradeManager upgradeManager = AppUpgradeManager.getInstance(AppContext.getContext());
            VersionRange versionRange = new VersionRange();
            // The minimum version is set only when the provider gives a patch flag; otherwise the
            // VersionRange stays as constructed.
            if (upgradeApi.getPatchFlag() != null) {
                versionRange.setMinVersion(upgradeApi.getPatchFlag());
            }
            volantisConfig.setAppUpgradeConfig(upgradeManager, (event, appUpgradeInfo, params) -> {
                Log.info(TAG, "event = %s , appUpgradeInfo = %s", event, appUpgradeInfo);
                // On event 1, the latest internal number is always stored. If there is no upgrade
                // info, the current build's number is stored, which makes hasAppUpgradeInfo false.
                // A non-"Force" upgrade also clears any pending forced build number.
                if (event == 1) {
                    if (appUpgradeInfo != null) {
                        if (!"Force".equalsIgnoreCase(appUpgradeInfo.upgradeType)) {
                            ModuleApi.get(KvStoreProvider.class).sdk().remove(KEY_FORCE_UPGRADE_VERSION_CODE);
                        }
                        ModuleApi.get(KvStoreProvider.class).sdk().putLong(KEY_LATEST_APP_INTERNAL_NO, appUpgradeInfo.upgradeInternalNo);
                    } else {
                        ModuleApi.get(KvStoreProvider.class).sdk().putLong(KEY_LATEST_APP_INTERNAL_NO, Foundation.instance().appTools().internalNo());
                    }
                }
                // On event 3, a "Force" upgrade whose package (checked by md5) has not been
                // downloaded shows a toast and stores its build number, narrowed to int, for
                // checkForceUpgradeResult.
                if (event == 3 && "Force".equalsIgnoreCase(appUpgradeInfo.upgradeType) && !AppUpgradeApiImpl.this.volantis.hasDownloaded(appUpgradeInfo.md5)) {
                    Toast.makeText(AppContext.getContext(), AppContext.getContext().getResources().getString(R.string.force_upgrade_toast), Toast.LENGTH_SHORT).show();
                    ModuleApi.get(KvStoreProvider.class).sdk().putInt(KEY_FORCE_UPGRADE_VERSION_CODE, (int) appUpgradeInfo.buildNo);
                }
                // Always returns false from this callback. Patch installation is delegated to the
                // provider.
                return false;
            }, versionRange, (context, intent, patchType, patchFile, immediate) -> upgradeApi.installPatch(context, intent, patchType, patchFile, immediate));
            Pair<String, String> patchIdentityPair = upgradeApi.getPatchIdentity();
            volantisConfig.setPatchIdentityPair(patchIdentityPair.first, patchIdentityPair.second);
            this.volantis.init(volantisConfig);
            // Runs after volantis.init and before isInit is set, so the provider hears the
            // forced-upgrade outcome before any check is allowed.
            checkForceUpgradeResult();
            this.isInit = true;
        });
    }

    /**
     * Does nothing unless app is an ApplicationLike. Native libraries are installed only when
     * Tinker reports a successful load: the 32-bit ARM ABI first, then the 64-bit ARM ABI only on
     * 64-bit processes.
     */
    @Override 
    public void installTinker(Object app, long startDownloadTime, UpgradeListener listener) {
        if (app instanceof ApplicationLike) {
            ApplicationLike like = (ApplicationLike) app;
            // Every Tinker reporter and listener receives the same UpgradeListener, so load, patch
            // and apply results all reach one place.
            TinkerManager.with(like).setUncaughtHandler(new UncaughtExceptionForwarder()).setLoadReporter(new LoadResultReporter(listener)).setPatchReporter(new UpgradePatchReporter(listener)).setPatchListener(new UpgradePatchListener(like.getApplication(), listener)).setEnabled(true).install();
            TinkerManager.setStartDownloadTime(startDownloadTime);
            TinkerManager.setInstallTime(System.currentTimeMillis());
            if (TinkerApplicationHelper.isTinkerLoadSuccess(like)) {
                Log.debug(TAG, "installNativeLibrary");
                TinkerManager.installNativeLibrary(like, "armeabi-v7a");
                if (ProcessUtils.is64Bit()) {
                    TinkerManager.installNativeLibrary(like, "arm64-v8a");
                }
            }
        }
    }

    @Override // com.melvetor.bg.mbasic.upgrade.AppUpgradeApi
    public void killSelfIfNeed() {
        if (!this.isInit) {
            return;
        }
        ProcessKiller.getInstance().killProcesses();
    }

    @Override // com.melvetor.bg.mbasic.upgrade.AppUpgradeApi
    public void releaseCheck() {
        if (!this.isInit) {
            return;
        }
        this.volantis.releaseCheck();
    }

    @Override // com.melvetor.bg.mbasic.upgrade.AppUpgradeApi
    public void checkAlert(@NonNull Fragment fragment) {
        if (this.isInit && enableUpgrade()) {
            this.volantis.checkAlert(fragment, null);
        }
    }

    @Override // com.melvetor.bg.mbasic.upgrade.AppUpgradeApi
    public void checkAppUpgradeManual(@NonNull Fragment fragment) {
        if (this.isInit && enableUpgrade()) {
            fillCustomUpgradeParams(true);
            this.volantis.checkUpgradeManual(fragment);
        }
    }

    /**
     * False when init has not been called yet (provider is null) or when the provider disables
     * upgrades.
     */
    public boolean enableUpgrade() {
        UpgradeApi upgradeApi = this.provider;
        return upgradeApi != null && upgradeApi.isUpgradeEnabled();
    }
}
