/*
 * Implements RemoteConfig on top of RemoteConfigStore: doReload starts initialization and readers
 * block until it has finished. If the per-version done flag checked by isReady is already set,
 * doReload at once marks the manager readable and updatable. Otherwise a thread-pool task runs
 * ConfigInitializerV2 at foreground priority, and its finally block restores the priority and
 * releases initLatch. getValue, getAppVersion and getUid wait on that latch for at most ten
 * seconds. setScene, setFlag and isEnabled do nothing until initCode becomes ReadyToUpdate, and
 * getSession returns the preset cvv captured by the task.
 */
package xmg.mobilebase.arch.config.base.newstartup;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import log.Logger;

import app.config5.ConfigErrorReporter;
import app.config5.RemoteConfig;

import app.remoteconfig2.RemoteConfigReporter;

import remoteconfig2.ConfigUtils;
import remoteconfig2.CoreCostMonitor;

import app.config8.LocalConfigFile;

import configstore.RemoteConfigStore;

import xmg.mobilebase.arch.config.base.exception.ErrorCode;
import xmg.mobilebase.arch.config.base.logic.MTrigger;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.config.internal.PerformanceTracker;
import xmg.mobilebase.arch.foundation.AppTools;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.util.Objects;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * 利用配置自身预制配置的版本号设置全局session
 */
public class ConfigManagerImplV2 extends RemoteConfig {
    /**
     * Counted down once by onReadyToRead; waitForInit blocks on it.
     */
    private CountDownLatch initLatch = new CountDownLatch(1);

    /**
     * Lets waitForInit skip the latch once initialization has released readers.
     */
    private volatile AtomicBoolean ready = new AtomicBoolean(false);

    /**
     * Written on the init worker thread and read by callers on other threads, hence volatile.
     */
    private volatile ConfigInitializerV2.InitCode initCode = ConfigInitializerV2.InitCode.Start;

    private final AppTools appTools = Foundation.instance().appTools();

    /**
     * Assigned only by the worker task in doReload after init returns, so it stays null when
     * doReload takes the isReady branch.
     */
    private String presetCvv = null;

    /**
     * Sets ready and releases the latch, which unblocks every waitForInit caller whether
     * initialization succeeded or threw.
     */
    private void onReadyToRead(final int prevPriority) {
        ready.set(true);
        initLatch.countDown();
        // Integer.MIN_VALUE 表示不需要恢复线程优先级
        if (prevPriority != Integer.MIN_VALUE) {
            Process.setThreadPriority(prevPriority);
        }

        // 非主进程若没有打开开关，仅主进程执行即可
        // 否则所有进程都要执行
        if (ConfigUtils.isLocalSwitchOn() || ConfigUtils.isMainProcess()) {
            RemoteConfigStore.getInstance().onInitReady();
        }

        Logger.i("RemoteConfig.ConfigManagerImplV2", "onReadyToRead");
    }

    private void onReadyToUpdate() {
        initCode = ConfigInitializerV2.InitCode.ReadyToUpdate;
        Logger.i("RemoteConfig.ConfigManagerImplV2", "onReadyToUpdate");
    }

    /**
     * Returns false only when interrupted; when the ten-second await times out it still returns
     * true, and the read proceeds against the store as it is.
     */
    private boolean waitForInit() {
        if (!ready.get()) {
            // The latch is already released but ready was not yet set, so record that and skip the
            // await.
            if (initLatch.getCount() <= 0) {
                ready.set(true);
                return true;
            }

            try {
                Logger.verbose("RemoteConfig.ConfigManagerImplV2", "start to wait for init.");
                initLatch.await(10, TimeUnit.SECONDS);
                Logger.verbose("RemoteConfig.ConfigManagerImplV2", "finish wait for init.");
            } catch (InterruptedException e) {
                Logger.e("RemoteConfig.ConfigManagerImplV2", "initLatch exception", e);
                // Reported so an interrupted reader is visible; callers then fall back to their
                // default or null.
                ConfigErrorReporter.reportSimple(ErrorCode.WaitForInitFailure.code, "wait for ConfigManagerImpl#init fails. " + e.getMessage());
                return false;
            }
            return true;
        }

        return true;
    }

    @Override
    public boolean isEnabled() {
        // Clearing is refused before ReadyToUpdate; because && short-circuits, the local file is
        // deleted only if the store clear returns true.
        if (initCode != ConfigInitializerV2.InitCode.ReadyToUpdate) {
            Logger.i("RemoteConfig.ConfigManagerImplV2", "[clear] not inited, skip clear");
            return false;
        }

        return RemoteConfigStore.getInstance().clear() && LocalConfigFile.getInstance().delete();
    }

    @Override
    public void setScene(String scene) {
        if (this.initCode != ConfigInitializerV2.InitCode.ReadyToUpdate) {
            Logger.verbose("RemoteConfig.ConfigManagerImplV2", "[explicitUpdate] not inited, skip update");
            return;
        }
        MTrigger.getInstance().checkUpdate(scene);
    }

    @Override
    public void clearAll() {
        // The key includes the app version name, so each version starts with the flag unset;
        // isReady reads the same key.
        String key = "KEY_INITIALIZER_DONE_FOR_" + appTools.versionName();
        // Writes the flag only while it is unset, so repeated calls store nothing new.
        if (!isReady()) {
            ConfigInitializer.getDelegateSupplier().putString(key, Boolean.TRUE.toString());
        }
    }

    @Override
    public String getValue(String key, String defaultValue) {
        if (!waitForInit()) {
            // Reported with the default that is returned instead of a store value.
            RemoteConfigReporter.getMainInstance().reportGetValue(key, defaultValue, true, false);
            return defaultValue;
        }

        return RemoteConfigStore.getInstance().get(key, defaultValue);
    }

    @Nullable
    @Override
    public String getAppVersion() {
        if (!waitForInit()) {
            return null;
        }

        // Version fields come from the persisted LocalConfigFile; an empty cvv, like an empty cv
        // in getUid, is returned as null.
        String cvv = LocalConfigFile.getInstance().getLocalVersion().cvv;
        return TextUtils.isEmpty(cvv) ? null : cvv;
    }

    @Nullable
    @Override
    public String getUid() {
        if (!waitForInit()) {
            return null;
        }

        String cv = LocalConfigFile.getInstance().getLocalVersion().cv;
        return TextUtils.isEmpty(cv) ? null : cv;
    }

    @Override
    public String getSession() {
        if (TextUtils.isEmpty(presetCvv)) {
            Logger.i("RemoteConfig.ConfigManagerImplV2", "preset cvv is empty");
            return null;
        }
        return presetCvv;
    }

    @Override
    public boolean isReady() {
        String key = "KEY_INITIALIZER_DONE_FOR_" + appTools.versionName();
        // The flag is stored as the string form of a boolean; a missing key defaults to "false",
        // so a fresh install or a new version reads as not ready.
        return Objects.equals(Boolean.TRUE.toString(), ConfigInitializer.getDelegateSupplier().get(key, Boolean.FALSE.toString()));
    }

    @Override
    protected void doReload() {
        long start = SystemClock.elapsedRealtime();

        // When the flag is set, reads and updates are enabled without running ConfigInitializerV2,
        // and the timing is recorded with code ReadyToUpdate.
        if (this.isReady()) {
            onReadyToRead(Integer.MIN_VALUE);
            onReadyToUpdate();
            PerformanceTracker.record("config_manager_init_success_code_" + initCode, start);
        } else {
            ThreadPool.getInstance().postTask(ThreadBiz.BS, "ConfigManagerInit", new Runnable() {
                // Stores the reported code; for ReadyToUpdate it also calls onReadyToUpdate, which
                // sets the same value again and logs it.
                private void recordInitResult(final long start, final ConfigInitializerV2.InitCode code) {
                    initCode = code;
                    if (code == ConfigInitializerV2.InitCode.ReadyToUpdate) {
                        onReadyToUpdate();
                    }
                    PerformanceTracker.record("config_manager_init_success_code_" + code, start);
                }

                @Override
                public void run() {
                    // 提高线程优先级，优先完成配置异步Init，结束后恢复
                    long start = SystemClock.elapsedRealtime();
                    // The current priority is saved so that onReadyToRead can restore it in
                    // finally.
                    int prio = Process.getThreadPriority(Process.myTid());

                    try {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);

                        ConfigInitializerV2 initializer = new ConfigInitializerV2();
                        initializer.init(code -> {
                            recordInitResult(start, code);
                        });

                        // Read after init returns, from the initializer's cached metadata.
                        presetCvv = initializer.getPresetCvv();

                        CoreCostMonitor.setSdkInitCost(SystemClock.elapsedRealtime() - start);
                        PerformanceTracker.record("on_config_ready", start);
                    } catch (Throwable e) {
                        Logger.d("RemoteConfig.ConfigManagerImplV2", "ConfigManagerImpl init error: " + e.getMessage());
                        onReadyToUpdate();
                        ConfigErrorReporter.reportSimple(ErrorCode.InitError.code, "init error: " + e.getMessage());
                    } finally {
                        onReadyToRead(prio);
                    }
                }
            });
        }
    }

    @Override
    public void setFlag(@NonNull String cv, boolean forceCallback) {
        // A version arriving before ReadyToUpdate is dropped and reported with the remote cv as an
        // extra rather than queued.
        if (initCode != ConfigInitializerV2.InitCode.ReadyToUpdate) {
            Logger.warnFormat("RemoteConfig.ConfigManagerImplV2", "[onConfigVersion] Don't process this version %s due to Not finish init", cv);
            Map<String, String> extras = new HashMap<>();
            extras.put("remoteCV", cv);
            ConfigErrorReporter.reportWithExtras(ErrorCode.UpdateExceptionError.code, "not ready to update", extras);
            return;
        }

        long start = SystemClock.elapsedRealtime();

        // The cv is processed with source "gateway", and the gateway cost is then sampled from
        // start.
        MTrigger.getInstance().processCv(cv, "gateway");
        CoreCostMonitor.getInstance().sampleGatewayCost(start);
    }
}
