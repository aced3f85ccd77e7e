/*
 * Acts as the config context that supplies shared stores for AB and experiment data and decides
 * where each AB flag is read from. The constructor wraps the creation of each store in a supplier
 * passed through Functions.cache, records the AB version key, and logs and reports its own setup
 * time. getFlagSupplier answers from ABStore when the track store marks the version key "true" or
 * the AB worker's version is not behind the preset one. Otherwise it updates the first-run state
 * and tries the preset function, falling back to ABStore on null. The firstRun/initializing pair
 * is read and written only under stateLock, and isUpdating exposes it.
 */
package app.remoteconfig3;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.config5.ConfigErrorReporter;

import app.remoteconfig.ExpDataStore;

import app.remoteconfig2.RemoteConfigReporter;

import log.Logger;

import remoteconfig.ReportUtils;

import remoteconfig2.ConfigUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.internal.ConfigDelegate;
import xmg.mobilebase.bridge.Constants;
import xmg.mobilebase.arch.config.internal.ab.ABStore;
import xmg.mobilebase.arch.config.internal.ab.ABWorker;
import xmg.mobilebase.arch.config.internal.ab.PresetAbFunction;
import xmg.mobilebase.arch.config.internal.abexp.ABExpCache;
import xmg.mobilebase.arch.config.internal.abexp.ABExpPairs;
import xmg.mobilebase.arch.config.internal.abexp.ABExpPairs.ABExpEntry;
import xmg.mobilebase.arch.config.internal.abexp.ABExpStore;
import xmg.mobilebase.arch.config.internal.dispatch.EventDispatcher;
import xmg.mobilebase.arch.config.internal.ListenerManager;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;
import xmg.mobilebase.arch.foundation.util.Objects;

public abstract class ContextTrigger implements ConfigDelegate, ConfigDelegate.ConfigContext {
    /**
     * Guards firstRun and initializing; every read and write of them happens inside synchronized
     * blocks on this object.
     */
    private final Object stateLock = new Object();
    /**
     * firstRun starts true and is cleared by the first updateFirstFlag call that gets past the
     * local switch; initializing records whether the latest such call was that first one.
     */
    private boolean firstRun = true, initializing = false;

    private final ListenerManager config;
    private final EventDispatcher dispatcher;
    private final ConfigListener listener;
    private final Supplier<ExpDataStore> storageSupplier;

    private final Supplier<PresetAbFunction> abWorkerSupplier;
    private final Supplier<ABStore> abConfigSupplier;
    private final Supplier<ABExpStore> abExpWorkerSupplier;
    private final Supplier<ABExpPairs> abExpPairsSupplier;
    private final Supplier<ABExpCache> abExpDataSupplier;
    /**
     * Key looked up in the track store by getFlagSupplier; it can start empty, so getFlagSupplier
     * fetches it again while it stays empty.
     */
    private String currentVersion;

    ContextTrigger(ListenerManager configMgr, final EventDispatcher dispatcher) {
        long start = System.currentTimeMillis();
        this.config = configMgr;
        this.dispatcher = dispatcher;
        Foundation foundation = Foundation.instance();
        foundation.resourceSupplier().gsonWith(null);

        this.listener = new ConfigListener() {
        };

        this.storageSupplier = Functions.cache(new Supplier<ExpDataStore>() {
            @Override
            public ExpDataStore get() {
                return new ExpDataStore();
            }
        });

        this.abWorkerSupplier = Functions.cache(new Supplier<PresetAbFunction>() {
            @Override
            public PresetAbFunction get() {
                return new PresetAbFunction(Foundation.instance().app());
            }
        });

        this.abConfigSupplier = Functions.cache(new Supplier<ABStore>() {
            @Override
            public ABStore get() {
                return new ABStore();
            }
        });

        this.abExpWorkerSupplier = Functions.cache(new Supplier<ABExpStore>() {
            @Override
            public ABExpStore get() {
                return new ABExpStore();
            }
        });

        this.abExpPairsSupplier = Functions.cache(new Supplier<ABExpPairs>() {
            @Override
            public ABExpPairs get() {
                return new ABExpPairs();
            }
        });

        this.abExpDataSupplier = Functions.cache(new Supplier<ABExpCache>() {
            @Override
            public ABExpCache get() {
                return new ABExpCache();
            }
        });
        this.currentVersion = ConfigUtils.abVersionKey();
        long cost = System.currentTimeMillis() - start;
        Logger.i("RemoteConfig.ContextTrigger", "ContextTrigger init cost time: " + cost);
        ReportUtils.reportCostTime("context_trigger", cost);
    }

    /**
     * Returns null when the item supplier or its item is null. Otherwise it maps the item type to
     * a Boolean: type 0 gives false, types 1 and 3 give the item's value, type 2 gives the value
     * only for the gray user, and any other type leaves null. The result is computed here and
     * captured, so the returned supplier never re-reads the item.
     */
    private Supplier<Boolean> resolveAbSupplier(final String key, Supplier<Constants.ABItem> abItemSupplier) {
        if (abItemSupplier == null || abItemSupplier.get() == null) return null;

        Boolean result = null;
        try {
            Constants.ABItem abItem = abItemSupplier.get();
            switch (abItem.type) {
                case 0:
                    result = false;
                    break;
                case 1:
                    result = abItem.value;
                    break;
                case 2:
                    // 仅对当前账号生效
                    String uid = RemoteConfig.getProvider().getUserId();
                    // Example: if the user id is "u1" and the gray uid is "u2", result stays null
                    // and the returned supplier yields null.
                    if (uid != null && uid.equals(ABWorker.getGrayUid()))
                        result = abItem.value;
                    break;
                case 3:
                    result = abItem.value;
                    break;
            }

        } catch (Throwable th) {
            // A failure is logged and reported with code 22, the key and the message, but a
            // supplier is still returned and it yields null.
            Logger.e("RemoteConfig.ContextTrigger", "checkAccount exception", th);
            Map<String, String> extras = new HashMap<>();
            extras.put("ab_key", key);
            extras.put("report_error", th.getMessage());
            ConfigErrorReporter.reportWithExtras(22, "getAbException", extras);
        }
        final Boolean captured = result;
        return new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return captured;
            }
        };
    }

    /**
     * Does nothing while the local switch is off. The first call that passes the switch sets
     * initializing true; every later call sets it false, so isUpdating is true only between the
     * first and second such calls.
     */
    private void updateFirstFlag() {
        if (!ConfigUtils.isLocalSwitchOn()) {
            return;
        }
        synchronized (stateLock) {
            if (this.firstRun) {
                this.firstRun = false;
                this.initializing = true;
            } else this.initializing = false;
        }
    }

    @Override
    public Supplier<Boolean> getFlagSupplier(String key) {
        ABStore abPolicy = abConfigSupplier.get();

        if (TextUtils.isEmpty(this.currentVersion)) {
            this.currentVersion = ConfigUtils.abVersionKey();
        }
        String valueKey = this.currentVersion;
        // A missing key reads as "", which never equals "true", so control goes on to the version
        // check.
        if (Objects.equals(storageSupplier.get().getString(valueKey, ""), Boolean.TRUE.toString())) {
            return resolveAbSupplier(key, abPolicy.getValue(key));
        } else if (ABWorker.getCurrentVersion() >= (Long) abWorkerSupplier.get().getVersionSupplier().get()) {
            return resolveAbSupplier(key, abPolicy.getValue(key));
        } else {
            updateFirstFlag();
        }
        // The preset function is tried only when both earlier checks fail; a null answer falls
        // back to ABStore.
        Supplier<Boolean> result = abWorkerSupplier.get().apply(key);
        if (result == null) {
            return resolveAbSupplier(key, abPolicy.getValue(key));
        }
        // The resolved value is reported as a string before the supplier is returned.
        RemoteConfigReporter.getGrayInstance().reportGetValue(key, result.get().toString(), false, true);
        return result;
    }

    @Override
    public void clearAbSnapshot(String key) {
        if (key == null) {
            return;
        }
        String localProtoVer = storageSupplier.get().getString("newab_protocol_version", "");
        Logger.infof("RemoteConfig.ContextTrigger", "onMonicaHeaderChanged: %s. localProtoVer: %s, process: %s", key, localProtoVer, Foundation.instance().appTools().processName());
        ABExpPairs pairs = getExpPairs();
        pairs.applyMonicaUpdate(key, localProtoVer);
    }

    @Override
    public ABExpPairs.ABExpItem getExpPair(String key) {
        ABExpStore store = getAbExpManager();
        Supplier<ABExpPairs.ABExpEntry> entrySupplier = store.getAbValue(key);
        if (entrySupplier != null) {
            ABExpEntry entry = entrySupplier.get();
            if (entry != null && !store.isDefaultEntry(entry) && entry.kind == 1) {
                return entry.item;
            }
        }
        return null;
    }

    @Override
    public PresetAbFunction getAbManager() {
        return abWorkerSupplier.get();
    }

    @Override
    public ABExpStore getAbExpManager() {
        return abExpWorkerSupplier.get();
    }

    @Override
    public final ConfigContext context() {
        return this;
    }

    /**
     * Update callbacks that concrete subclasses must implement; keys and oversion may be null.
     */
    public abstract void onAbExpUpdate(@Nullable List<String> keys, @Nullable Long oversion, String reason);

    public abstract void onPreloadDone();

    public abstract void onConfigChanged(String key);

    @Override
    public void disableAbExpUpdate() {
    }

    @Override
    public final ABExpPairs getExpPairs() {
        return abExpPairsSupplier.get();
    }

    @Override
    public ABStore getAbPolicy() {
        return abConfigSupplier.get();
    }

    @Override
    public final EventDispatcher getEventDispatcher() {
        return dispatcher;
    }

    @Override
    public final ABExpCache getAbExpConfig() {
        return abExpDataSupplier.get();
    }

    @Override
    public final ExpDataStore getTrackStore() {
        return storageSupplier.get();
    }

    /**
     * Holds both this object's monitor and stateLock, so the value read is the one last written
     * under stateLock.
     */
    public synchronized boolean isUpdating() {
        synchronized (stateLock) {
            return initializing;
        }
    }
}
