/*
 * Sends config version and upgrade-lifecycle events through the provider's reportEvents under
 * event id 10151. The constructor schedules reportDaily five seconds later. When the titan update
 * flag is on, reportDaily takes a cross-process file lock. It then checks that ConfigV2 is enabled
 * and that a day has passed, sends one report_version event, persists the send time and releases
 * the lock on each exit. reportUpgrade uses the same enable check, then reportEvent fills a static
 * shared parameter map under that map's own lock.
 */
package xmg.mobilebase.arch.config.internal;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.config5.ConfigSource;
import log.Logger;
import remoteconfig.ControlCenterHolder;
import remoteconfig.FileLockHelper;
import remoteconfig.ProcessLockInfoUtil;
import remoteconfig2.ConfigUtils;
import remoteconfig2.RemoteConfigSwitches;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.base.bean.UpgradeEntity;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class DataOperationReporter {
    /**
     * -1 means not yet known; shouldReportDaily then loads the persisted time, and any value of
     * zero or less counts as never reported.
     */
    private long lastReportTime = -1;
    /**
     * Static, so every instance writes into the same map; reportEvent clears and refills it while
     * holding its monitor, keeping one event's keys from mixing into another's.
     */
    private static final Map<String, String> eventParams = new ConcurrentHashMap<>();
    /**
     * Last answers read from the provider, returned unchanged when the provider is null; both
     * start false.
     */
    private boolean configV2Enabled;
    private boolean oldConfigEnabled;
    /**
     * Named like the lock passed to ProcessLockInfoUtil below; which of the two mechanisms is used
     * depends on RemoteConfigSwitches.isFixChannelCloseYyb.
     */
    private FileLockHelper reportLock = new FileLockHelper("daily_report_lock_file");

    DataOperationReporter() {
        // Report the config version once a day, shortly after startup
        ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#dailyReport", new Runnable() {
            @Override
            public void run() {
                reportDaily();
            }
        }, 5, TimeUnit.SECONDS);
    }

    private void reportDaily() {
        Pair<FileChannel, FileLock> lockPair;
        // The lock is taken only when this flag is on; with it off lockPair stays null and
        // releaseProcessLockIf receives false.
        final boolean flag = ConfigInitializer.getDelegateSupplier().getBoolean("has_open_titan_update_config", ControlCenterHolder.getControlCenter().isTitanUpdateConfigOpen());
        if (flag) {
            if (!RemoteConfigSwitches.isFixChannelCloseYyb()) {
                lockPair = ProcessLockInfoUtil.createProcessLock("daily_report_lock_file");
            } else {
                reportLock.createProcessLock();
                lockPair = null;
            }
        } else {
            lockPair = null;
        }
        // Each exit repeats the same switch test as the acquire step, so the release goes through
        // the helper chosen there.
        if (!isTypeEnabled(Type.ConfigV2)) {
            if (RemoteConfigSwitches.isFixChannelCloseYyb()) {
                reportLock.releaseLock();
            } else {
                ProcessLockInfoUtil.releaseProcessLockIf(flag, lockPair);
            }
            return;
        }
        if (!shouldReportDaily()) {
            if (RemoteConfigSwitches.isFixChannelCloseYyb()) {
                reportLock.releaseLock();
            } else {
                ProcessLockInfoUtil.releaseProcessLockIf(flag, lockPair);
            }
            return;
        }
        // Stamped before sending; the same value is persisted below as a decimal string so a later
        // launch sees it in shouldReportDaily.
        lastReportTime = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("resource_type", Type.ConfigV2.resourceType);
        params.put("resource_id", "0");
        params.put("resource_version", RemoteConfig.getInstance().getUid());
        params.put("event", Event.REPORT_VERSION.value);
        params.put("data_version", "0.0.1");
        HashMap<String, String> metrics = new HashMap<>();
        metrics.put("process_name", Foundation.instance().app().getPackageName());
        RemoteConfig.getProvider().reportEvents(10151, metrics, params, null);
        ConfigInitializer.getDelegateSupplier().putString("key_mango_version_report_daily", String.valueOf(lastReportTime));
        Logger.info("Config.DataOperationReporter", "dailyReport");
        if (RemoteConfigSwitches.isFixChannelCloseYyb()) {
            reportLock.releaseLock();
        } else {
            ProcessLockInfoUtil.releaseProcessLockIf(flag, lockPair);
        }
    }

    /**
     * Returns false when both the titan update flag and the local switch are off. Otherwise Ab
     * reads provider.isAllowed and ConfigV2 reads provider.isFrozen, storing the answer in a
     * field. With a null provider the last stored answer, initially false, is returned. OldConfig
     * matches no case and yields false.
     */
    @Nullable
    private boolean isTypeEnabled(@NonNull Type type) {
        if ((!ConfigInitializer.getDelegateSupplier().getBoolean("has_open_titan_update_config", ControlCenterHolder.getControlCenter().isTitanUpdateConfigOpen())) && !ConfigUtils.isLocalSwitchOn()) {
            return false;
        }
        ConfigSource provider = RemoteConfig.getProvider();
        switch (type) {
            case Ab:
                if (provider != null) {
                    oldConfigEnabled = provider.isAllowed();
                }
                return oldConfigEnabled;
            case ConfigV2:
                if (provider != null) {
                    configV2Enabled = provider.isFrozen();
                }
                return configV2Enabled;
        }
        return false;
    }

    /**
     * Loads the persisted time only while the in-memory one is unset. A string that fails to parse
     * is logged and its key removed, leaving lastReportTime unset so a report is due.
     */
    private boolean shouldReportDaily() {
        if (lastReportTime <= 0) {
            try {
                String savedTime = ConfigInitializer.getDelegateSupplier().get("key_mango_version_report_daily", null);
                if (!TextUtils.isEmpty(savedTime)) {
                    lastReportTime = Long.parseLong(savedTime);
                }
            } catch (Throwable e) {
                Logger.info("Config.DataOperationReporter", "timeToReportDaily error." + e.getMessage());
                ConfigInitializer.getDelegateSupplier().remove("key_mango_version_report_daily");
            }
        }
        // Due when never reported or more than 86,400,000 ms (24 hours) have passed: 90,000,000 ms
        // since the last send reports, exactly 86,400,000 does not.
        return lastReportTime <= 0 || System.currentTimeMillis() - lastReportTime > 86400000;
    }

    /**
     * Only ConfigV2 upgrades are reported; is_full is the inverse of usingDiff, so a diff update
     * reports is_full=false.
     */
    public void reportUpgrade(@NonNull UpgradeEntity upgradeEntity, Event event) {
        Type type = Type.ConfigV2;
        if (isTypeEnabled(type)) {
            reportEvent(event, type, upgradeEntity.transactionId, upgradeEntity.newCv, !upgradeEntity.usingDiff, upgradeEntity.isDegrade);
        }
    }

    private void reportEvent(@NonNull Event event, @NonNull Type type, @Nullable String transactionId, @NonNull String version, boolean isFull, boolean isDegrade) {
        Map<String, String> map = eventParams;
        synchronized (map) {
            map.clear();
            map.put("resource_type", type.resourceType);
            map.put("resource_id", "0");
            map.put("resource_version", version);
            map.put("data_version", "0.0.1");
            map.put("event", event.value);
            if (transactionId != null) {
                map.put("transaction_id", transactionId);
            }
            // Version report and perceive events carry no is_full or is_degrade keys; the clear
            // above keeps earlier lifecycle keys out of them.
            if (!(Event.PERCEIVE_VERSION == event || Event.REPORT_VERSION == event)) {
                eventParams.put("is_full", (isFull ? Boolean.TRUE : Boolean.FALSE).toString());
                eventParams.put("is_degrade", (isDegrade ? Boolean.TRUE : Boolean.FALSE).toString());
            }

            HashMap<String, String> metrics = new HashMap<>();
            metrics.put("process_name", Foundation.instance().app().getPackageName());
            Logger.infof("Config.DataOperationReporter", "Event: %s, type: %s, transactionId: %s, version: %s, isFull: %s, isDegrade: %s",
                    event.value, type.resourceType, transactionId == null ? "" : transactionId, version, String.valueOf(isFull), String.valueOf(isDegrade));
            // Sent while still holding the map's monitor, so another reportEvent cannot change the
            // parameters during this call.
            RemoteConfig.getProvider().reportEvents(10151, metrics, eventParams, null);
        }
    }

    /**
     * resourceType is the string written to the resource_type parameter.
     */
    public enum Type {
        Ab("ab"), OldConfig("config"), ConfigV2("config_v2");

        String resourceType;

        Type(String resourceType) {
            this.resourceType = resourceType;
        }
    }

    /**
     * value is the string written to the event parameter.
     */
    public enum Event {
        REPORT_VERSION("report_version"),
        PERCEIVE_VERSION("perceive_version"),

        START_DOWNLOAD("download_start"),
        DOWNLOAD_SUCCESS("download_succ"),
        DOWNLOAD_FAILURE("download_fail"),

        // decompress_start —— 解压开始
        // decompress_succ —— 解压成功
        // decompress_fail —— 解压失败
        START_DECOMPRESS("decompress_start"),
        DECOMPRESS_SUCCESS("decompress_succ"),
        DECOMPRESS_FAILURE("decompress_fail"),

        // decrypt_start —— 解密开始
        // decrypt_fail —— 解密失败
        // decrypt_succ —— 解密成功
        START_DECRYPT("decrypt_start"),
        DECRYPT_FAILURE("decrypt_fail"),
        DECRYPT_SUCCESS("decrypt_succ");

        String value;

        Event(String value) {
            this.value = value;
        }
    }

}
