/*
 * Builds the AB worker and the experiment worker according to ConfigUtils switches, and routes
 * config, login and preload events to them. The parent constructor sets up the stores.
 * AppStatusHelper then writes the launch and full-update flags, and after that the workers and the
 * UpdateManager supplier are created. applyConfig splits a comma-separated version header into
 * parts: the config version is at index 1, the AB version at index 2 and the experiment (monica)
 * version at index 3. The third character of the whole header is checked against the environment.
 * The workers and the UpdateManager supplier stay null unless their switch was on at construction,
 * and most later methods check a switch before using them.
 */
package app.remoteconfig3;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.callback4.NamedValueListener;

import app.config5.ConfigErrorReporter;

import app.config8.LocalConfigFile;

import log.Logger;

import remoteconfig.ConfigTimeTask;
import remoteconfig.ControlCenterHolder;
import remoteconfig.ReportUtils;

import remoteconfig2.ConfigUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.base.exception.ErrorCode;
import xmg.mobilebase.arch.config.internal.ConfigFacade;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.config.internal.PerformanceTracker;
import xmg.mobilebase.arch.config.internal.UpdateManager;
import xmg.mobilebase.arch.config.internal.UpdateManager.LocalProperty;
import xmg.mobilebase.arch.config.internal.UpdateManager.ResourceListener;
import xmg.mobilebase.arch.config.internal.UpdateManager.ResourceType;
import xmg.mobilebase.arch.config.internal.ab.ABWorker;
import xmg.mobilebase.arch.config.internal.abexp.ABExpWorker;
import xmg.mobilebase.arch.config.internal.dispatch.EventDispatcher;
import xmg.mobilebase.arch.config.internal.ListenerManager;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;
import xmg.mobilebase.arch.foundation.util.Objects;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class MainTrigger extends ContextTrigger {
    /**
     * This stays null unless shouldInitLongLink() was true when the constructor ran.
     */
    private ABWorker abWorker;
    private ABExpWorker abExpWorker;
    /**
     * This is set only when shouldInitExp() was true. It is shared by the experiment worker and
     * this class, so both use the same UpdateManager.
     */
    private Supplier<UpdateManager> updateManagerSupplier;

    public MainTrigger(ListenerManager configMgr, final EventDispatcher dispatcher) {
        super(configMgr, dispatcher);
        long start = System.currentTimeMillis();

        // This runs after the parent constructor, so the AB policy and experiment manager it
        // queries are already available.
        new AppStatusHelper().initStatus(this);

        if (ConfigUtils.shouldInitLongLink()) {
            abWorker = new ABWorker(this);
        }

        if (ConfigUtils.shouldInitExp()) {
            updateManagerSupplier = createUpdateManagerSupplier();
            abExpWorker = new ABExpWorker(this, updateManagerSupplier);
            Logger.i("RemoteConfig.MainTrigger", "updateManager.get().initAsync();");
            // This get() is the first use of the supplier, so the UpdateManager and its monica
            // listener are built here.
            updateManagerSupplier.get().scheduleInitExp();
        }

        if (ConfigUtils.isLocalSwitchOn()) {
            new ConfigTimeTask().initAsync();
            // The timing starts after the parent constructor, so this cost excludes the parent's
            // own reported cost.
            long cost = System.currentTimeMillis() - start;
            ReportUtils.reportCostTime("main_trigger", cost);
        }

    }

    @WorkerThread
    @Override
    public void startSync() {
        if (ConfigUtils.shouldInitLongLink()) {
            abWorker.sync();
        }
        if (ConfigUtils.shouldInitExp()) {
            abExpWorker.commitStorage();
        }
    }

    /**
     * The header passes a fixed series of checks: it must be non-empty, updating must be allowed
     * in this process, it must have at least three parts and it must match the environment. Then
     * the AB, config and experiment versions are applied in that order. For example, a header with
     * exactly three parts updates AB and config and returns before the experiment step.
     */
    @Override
    public void applyConfig(String xmgConfigVersion, boolean bSynced) {
        if (TextUtils.isEmpty(xmgConfigVersion)) {
            Logger.warn("RemoteConfig.MainTrigger", "onConfigVersionChanged xmgConfig is empty");
            ConfigErrorReporter.reportSimple(ErrorCode.UpdateExceptionError.code, "xmgConfig is empty");
            return;
        }

        if (!ConfigUtils.shouldMigrateOldModuleData()) {
            Logger.warn("RemoteConfig.MainTrigger", "onConfigVersionChanged should not update");
            ConfigErrorReporter.reportSimple(ErrorCode.UpdateExceptionError.code, "can not update in other process");
            return;
        }

        // The time task is started before the header format is validated, so it starts even when
        // the header is rejected below.
        ConfigTimeTask.tryStartTask();
        String[] parts = xmgConfigVersion.split(",");
        // Split drops trailing empty strings, so having three parts means the header has at least
        // three characters. This keeps the charAt(2) in isEnvValid in range.
        if (parts.length < 3) {
            Logger.debug("RemoteConfig.MainTrigger", "Unexpected receiving version: " + xmgConfigVersion);
            Map<String, String> extras = new HashMap<>();
            extras.put("VOLANTIS-CONFIG", xmgConfigVersion);
            ConfigErrorReporter.reportWithExtras(ErrorCode.UpdateExceptionError.code,"unexpected xmgConfig", extras);
            return;
        }

        if (!isEnvValid(xmgConfigVersion)) {
            Logger.infof("RemoteConfig.MainTrigger", "Filter unexpected Env config for config env-prod: %s, Cvv: %s", Foundation.instance().environment().isProd(), xmgConfigVersion);
            Map<String, String> extras = new HashMap<>();
            extras.put("VOLANTIS-CONFIG", xmgConfigVersion);
            ConfigErrorReporter.reportWithExtras(ErrorCode.UpdateExceptionError.code,"verifyEnv xmgConfig failed", extras);
            return;
        }
        Logger.infof("RemoteConfig.MainTrigger", "onConfigVersionChanged: %s", xmgConfigVersion);

        if (ConfigUtils.shouldUpdateLongLinkAB()) {
            String currentABVersion = parts[2];
            long currentABVersionNum = PerformanceTracker.parseVersion(currentABVersion);
            // This relies on abWorker having been built, which happens only when
            // shouldInitLongLink() was true in the constructor.
            abWorker.onNewVersion(currentABVersionNum, bSynced);
        }

        if (ControlCenterHolder.getControlCenter().isTitanUpdateConfigOpen()) {
            Logger.debug("RemoteConfig.MainTrigger", "onConfigVersionChanged switch is open");
            // A missing flag reads as true, so it is rewritten only when the stored value was
            // false. The other branch writes false only when the stored value reads true.
            boolean hasOpenTitan = ConfigInitializer.getDelegateSupplier().getBoolean("has_open_titan_update_config", true);
            if (!hasOpenTitan) {
                ConfigInitializer.getDelegateSupplier().putBoolean("has_open_titan_update_config", true);
            }
            String currentConfigVersion = parts[1];
            // Both branches apply the same config version. They differ only in the stored Titan
            // flag and the last argument of the cold-start report. With neither switch on, the
            // config version is ignored.
            ConfigFacade.getInstance().setBoolValue(currentConfigVersion, bSynced);
            ReportUtils.reportColdStartConfigUpdate(LocalConfigFile.getInstance().getLocalVersion().cv, currentConfigVersion, true);
        } else if (ConfigUtils.isLocalSwitchOn()) {
            Logger.debug("RemoteConfig.MainTrigger", "onConfigVersionChanged switch is closed");
            boolean hasOpenTitan = ConfigInitializer.getDelegateSupplier().getBoolean("has_open_titan_update_config", true);
            if (hasOpenTitan) {
                ConfigInitializer.getDelegateSupplier().putBoolean("has_open_titan_update_config", false);
            }
            String currentConfigVersion = parts[1];
            ConfigFacade.getInstance().setBoolValue(currentConfigVersion, bSynced);
            ReportUtils.reportColdStartConfigUpdate(LocalConfigFile.getInstance().getLocalVersion().cv, currentConfigVersion, false);
        }

        int idxMonicaVersion = 3;
        // The experiment version is optional, and a header with three parts stops here.
        if (parts.length < 4) {
            return;
        }
        if (ConfigUtils.shouldUpdateExp()) {
            String monicaVersion = parts[idxMonicaVersion];
            long monicaVersionNum = PerformanceTracker.parseVersion(monicaVersion);
            abExpWorker.onNewMonicaVersion(monicaVersionNum);
        } else if (ConfigUtils.isLocalSwitchOn()) {
            long monicaVersionNum = PerformanceTracker.parseVersion(parts[idxMonicaVersion]);
            // The stored monica version is read before the new one is applied, so the report
            // compares against the value held before this call.
            long _monicaVersion = getTrackStore().getLong("key_monica_version", 0L);
            abExpWorker.onNewMonicaVersion(monicaVersionNum);
            ReportUtils.reportColdStartExpUpdate(_monicaVersion, monicaVersionNum, ConfigInitializer.getDelegateSupplier().getBoolean("titan_process_exp_has_init", ControlCenterHolder.getControlCenter().isTitanProcessExpInit()));
        }
    }

    // 第三个字符为环境标记: 线上为 '1'，其他为 '0'
    private boolean isEnvValid(String xmgConfig) {
        if (TextUtils.isEmpty(xmgConfig)) {
            return false;
        }
        // Any character other than '1' or '0' fails in both environments. For example, in the
        // header "x,1,y" the checked character is '1', which passes only in prod.
        boolean prod = Foundation.instance().environment().isProd();
        int idx = 2;
        char env = xmgConfig.charAt(idx);
        return prod ? env == '1' : env == '0';
    }

    /**
     * Clears AB data, flushes pending config values when either switch is on, and then wipes the
     * experiment data along with the whole tracking store.
     */
    @Override
    public void refreshAll() {
        Logger.i("RemoteConfig.MainTrigger", "onClear");
        if (ConfigUtils.shouldUpdateLongLinkAB()) {
            abWorker.clear();
        }
        if(ControlCenterHolder.getControlCenter().isTitanUpdateConfigOpen()) {
            ConfigFacade.getInstance().flushPending();
        } else if(ConfigUtils.isLocalSwitchOn()) {
            ConfigFacade.getInstance().flushPending();
        }

        if (ConfigUtils.isLocalSwitchOn() || ConfigUtils.shouldUpdateExp()) {
            abExpWorker.clearData();
            getTrackStore().clear();
        }
    }

    @Override
    public void onLoggingStateChanged(@Nullable String uid) {
        String savedUid = ConfigInitializer.getDelegateSupplier().get("cur_uid", null);
        // A stored empty uid counts as null, so a logged-out user who stays logged out causes no
        // update.
        String preUid = TextUtils.isEmpty(savedUid) ? null : savedUid;
        // The new uid is stored before the comparison, so every call overwrites it, even when
        // nothing changed.
        ConfigInitializer.getDelegateSupplier().putString("cur_uid", uid);
        Logger.debugf("RemoteConfig.MainTrigger", "onLoggingStateChanged: newUid: %s; preUid: %s. savedUid: %s",
                uid, preUid, ConfigInitializer.getDelegateSupplier().get("cur_uid", "null"));
        // Only a real change notifies the workers. For example, going from "u1" to null notifies
        // the AB worker and the experiment side.
        if (!Objects.equals(uid, preUid)) {
            final String printNewId = uid;
            if (ConfigUtils.shouldUpdateLongLinkAB()) {
                abWorker.onUidChanged(uid, preUid);
            }
            if (ConfigUtils.isLocalSwitchOn() || ConfigUtils.shouldUpdateExp()) {
                Runnable updateBlock = new Runnable() {
                    @Override
                    public void run() {
                        Logger.i("RemoteConfig.MainTrigger", "updateManager.get() onLoggingStateChanged;");
                        // updateManagerSupplier must be non-null here, which needs shouldInitExp()
                        // to have been true at construction.
                        if (updateManagerSupplier.get().isMonicaEnabled()) {
                            updateManagerSupplier.get().onUidChanged(printNewId);
                        } else {
                            abExpWorker.onUidChanged(printNewId);
                        }
                    }
                };
                // When this fast flag is on, the experiment update runs at once on the BS pool.
                // Otherwise it is delayed by 2000 ms.
                if (RemoteConfig.getInstance().getBooleanFast("ab_fix_update_exp_late_6150", false)) {
                    ThreadPool.getInstance().runTask(ThreadBiz.BS, "RemoteConfig#onLoggingChanged", updateBlock);
                } else {
                    ThreadPool.getInstance().scheduleDelayed(ThreadBiz.BS, "RemoteConfig#onLoggingStateChanged", updateBlock, 2 * 1000);
                }
            }
        }
    }

    /**
     * This is also reached from the monica listener for every non-UID property change. In that
     * case there are no keys or old version, and the new version is passed as the reason.
     */
    @Override
    public void onAbExpUpdate(@Nullable List<String> keys, @Nullable Long oversion, String reason) {
        if (!ConfigUtils.isLocalSwitchOn() && !ConfigUtils.shouldUpdateExp()) {
            return;
        }
        abExpWorker.loadNewVersion(keys, oversion, reason);
    }

    @Override
    public void onPreloadDone() {
        if (!ConfigUtils.shouldUpdateLongLinkAB()) {
            return;
        }
        abWorker.triggerUpdate(false, "other");
    }

    @Override
    public void onConfigChanged(String key) {
        if (!ConfigUtils.isLocalSwitchOn()) {
            return;
        }
        ConfigFacade.getInstance().removeValue(key);
    }

    /**
     * Returns false whenever the local switch is off, without touching the UpdateManager supplier.
     */
    public boolean isUpdateManagerReady() {
        if (!ConfigUtils.isLocalSwitchOn()) {
            return false;
        }
        return updateManagerSupplier.get().isMonicaEnabled();
    }

    @Override
    public NamedValueListener header() {
        return ConfigFacade.getInstance().getHeader();
    }

    /**
     * The single MONICA listener sends UID changes straight to the experiment worker. Every other
     * watched property triggers onAbExpUpdate instead. It watches all seven entries of
     * appProperties, and of those, UID and CITY are also marked dynamic.
     */
    private Supplier<UpdateManager> createUpdateManagerSupplier() {
        return Functions.cache(new Supplier<UpdateManager>() {
            @Override
            public UpdateManager get() {
                List<ResourceListener> listeners = new ArrayList<>(1);
                ResourceListener monicaListener = new ResourceListener(ResourceType.MONICA) {
                    @Override
                    public void onPropertyChanged(LocalProperty lp, String newVal, String version) {
                        Logger.i("RemoteConfig.MainTrigger", "UpdateManager onPropertyChanged trigger updateABExpManual" + " :  " + lp.val + " newVal: " + newVal);
                        if (lp == LocalProperty.UID){
                            Logger.i("RemoteConfig.MainTrigger", "lp is equal");
                            abExpWorker.onUidChanged(newVal);
                        } else {
                            onAbExpUpdate(null, null, version);
                        }
                    }
                };
                monicaListener.supportedProperties = new HashSet<>();
                monicaListener.supportedProperties.addAll(Arrays.asList(appProperties));
                monicaListener.dynamicProperties = new HashSet<>();
                monicaListener.dynamicProperties.addAll(Arrays.asList(uidProperties));
                listeners.add(monicaListener);
                return new UpdateManager(MainTrigger.this, listeners);
            }
        });
    }

    /**
     * Field initializers run before the constructor body, so both arrays are set by the time the
     * supplier's get() first runs in the constructor.
     */
    private LocalProperty[] appProperties = new LocalProperty[]{
            LocalProperty.APP_VERSION,
            LocalProperty.ROM_VERSION,
            LocalProperty.MONICA_VERSION,
            LocalProperty.UID,
            LocalProperty.CITY,
            LocalProperty.CHANNEL,
            LocalProperty.XMG_ID
    };

    private LocalProperty[] uidProperties = new LocalProperty[]{
            LocalProperty.UID,
            LocalProperty.CITY
    };

    /**
     * abExpWorker must exist, which needs shouldInitExp() to have been true at construction.
     */
    @Override
    public void disableAbExpUpdate() {
        abExpWorker.disable();
    }
}
