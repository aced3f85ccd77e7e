/*
 * Keeps per-resource snapshots of local properties such as app version, city or uid, and tells
 * ResourceListeners when the live value differs. scheduleInitExp runs two seconds later on the
 * pool. With the Monica gate off, it asks the delegate, cast to MainTrigger, for an experiment
 * update. With the gate on, checkLocalProperties compares stored and live values for cold-launch
 * callbacks, then registerListeners hooks runtime changes. Snapshots live in the local key-value
 * store and are rewritten by updateAllLocalProperties, while onUidChanged passes runtime uid
 * changes to listeners that declared uid dynamic.
 */
package xmg.mobilebase.arch.config.internal;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.callback4.TripleListener;
import app.config5.ConfigSource;
import app.config5.KeyValueStore;
import app.remoteconfig3.MainTrigger;
import log.Logger;
import remoteconfig.ControlCenterHolder;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;
import xmg.mobilebase.arch.foundation.util.Objects;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;
import xmg.mobilebase.titan.ClientInfoManager;

public class UpdateManager {
    /**
     * Also cast to MainTrigger in updateMonicaVersion and scheduleInitExp, so the instance passed
     * in must implement it or those paths throw ClassCastException.
     */
    private final ConfigDelegate delegate;
    /**
     * checkLocalProperties accepts null here, but onDynamicPropertyChanged and
     * updateAllLocalProperties iterate it directly and need a non-null list.
     */
    private final List<ResourceListener> listeners;
    private final KeyValueStore localStore;
    private final Supplier<Boolean> monicaAbCache;
    private Foundation foundation;

    public UpdateManager(ConfigDelegate configDelegate, List<ResourceListener> listeners) {
        this.delegate = configDelegate;
        this.listeners = listeners;
        this.localStore = ConfigInitializer.getDelegateSupplier();
        this.foundation = Foundation.instance();
        // Reads the control-center Monica gate through Functions.cache and logs how long the read
        // took; every gate check in this class goes through this supplier.
        this.monicaAbCache = Functions.cache(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                long currentTimeMillis = System.currentTimeMillis();
                boolean isMonicaAbEnabled = ControlCenterHolder.getControlCenter().isMonicaAbEnabled();
                Logger.info("RemoteConfig.UpdateManager", "read Monica AB cost: " + (System.currentTimeMillis() - currentTimeMillis));
                return isMonicaAbEnabled;
            }
        });
    }

    /**
     * A listener gets at most one cold-launch callback: the first differing property, or a
     * MONICA_VERSION that triggered an update, breaks out of its property loop and moves on to the
     * next listener.
     */
    private void checkLocalProperties() {
        Object[] args = new Object[1];
        List<ResourceListener> list = this.listeners;
        args[0] = Integer.valueOf(list == null ? 0 : list.size());
        Logger.infof("RemoteConfig.UpdateManager", "checkInitLocalProperty. listeners size: %d", args);
        List<ResourceListener> list2 = this.listeners;
        if (list2 != null) {
            for (ResourceListener resourceListener : list2) {
                ResourceType resourceType = resourceListener.resourceType;
                Set<LocalProperty> set = resourceListener.supportedProperties;
                if (set != null) {
                    for (LocalProperty localProperty : set) {
                        if (localProperty == LocalProperty.MONICA_VERSION) {
                            if (updateMonicaVersion()) {
                                break;
                            }
                        } else {
                            String storedLocalValue = storedLocalValue(resourceType, localProperty);
                            String currentLocalValue = currentLocalValue(localProperty);
                            // Empty and null are folded together, so a stored "" against a live
                            // null is not a change; a stored "1.0" against a live "1.1" is, and
                            // the listener hears "1.1" with reason coldLaunch.
                            if (TextUtils.isEmpty(storedLocalValue)) {
                                storedLocalValue = null;
                            }
                            if (TextUtils.isEmpty(currentLocalValue)) {
                                currentLocalValue = null;
                            }
                            if (!Objects.equals(storedLocalValue, currentLocalValue)) {
                                Logger.infof("RemoteConfig.UpdateManager", "checkInitLocalProperty. property %s changes from %s to %s", localProperty.val, storedLocalValue, currentLocalValue);
                                resourceListener.onPropertyChanged(localProperty, currentLocalValue, "coldLaunch");
                                break;
                            }
                        }
                    }
                }
            }
            // Runtime listeners are registered only after the cold-launch pass, and not at all
            // when listeners is null.
            registerListeners();
        }
    }

    /**
     * Compares the config's ab_center.cur_version against RemoteConfig's cache time. With cache
     * time 100 and parseVersion giving 120, the delegate gets an update for 120 and true is
     * returned. A result of 100 or lower returns false with no side effects.
     */
    private boolean updateMonicaVersion() {
        long cachedVersion = RemoteConfig.getInstance().getCacheTime();
        long visionAsLong = PerformanceTracker.parseVersion(RemoteConfig.getInstance().getString("ab_center.cur_version", "0"));
        if (visionAsLong <= cachedVersion) {
            return false;
        }
        Logger.infof("RemoteConfig.UpdateManager", "Monica version updates from config from %d to %s", Long.valueOf(cachedVersion), Long.valueOf(visionAsLong));
        ((MainTrigger) this.delegate).onAbExpUpdate(null, Long.valueOf(visionAsLong), "byConfig");
        return true;
    }

    /**
     * Live value per property; CITY maps a missing city to "", the others pass through whatever
     * their source returns, and MONICA_VERSION has no live value here and yields null.
     */
    private String currentLocalValue(LocalProperty localProperty) {
        switch (localProperty) {
            case UID:
                return RemoteConfig.getProvider().getSubTag();
            case CITY:
                String city = ClientInfoManager.getInstance().getInfo("city");
                return TextUtils.isEmpty(city) ? "" : city;
            case CHANNEL:
                return foundation.appTools().channelV2().get();
            case APP_VERSION:
                return foundation.appTools().versionName();
            case ROM_VERSION:
                return foundation.deviceTools().oSVersion();
            case XMG_ID:
                return Foundation.instance().appTools().deviceId();
            default:
                return null;
        }
    }

    /**
     * MONICA_VERSION reads RemoteConfig's cache time instead of the store; other keys join the
     * prefix, enum name and property string, e.g. KEY_LOCAL_PROPERTY_PREFIX_ABcity for AB and
     * CITY.
     */
    private String storedLocalValue(@NonNull ResourceType resourceType, @NonNull LocalProperty localProperty) {
        if (localProperty == LocalProperty.MONICA_VERSION) {
            return String.valueOf(RemoteConfig.getInstance().getCacheTime());
        }
        return this.localStore.get("KEY_LOCAL_PROPERTY_PREFIX_" + resourceType + localProperty.val, null);
    }

    private void onDynamicPropertyChanged(@NonNull LocalProperty localProperty, String newValue) {
        // Skips each listener whose resource type already has the value stored. Unlike the
        // cold-launch check, "" and null differ here.
        for (ResourceListener resourceListener : this.listeners) {
            ResourceType resourceType = resourceListener.resourceType;
            if (Objects.equals(storedLocalValue(resourceType, localProperty), newValue)) {
                Logger.debugf("RemoteConfig.UpdateManager", "%s has been updated for this property %s", resourceType, localProperty.val);
                continue;
            }
            // Only listeners that declared the property dynamic are called; nothing is saved here,
            // so the stored snapshot changes only through saveLocalProperty.
            Set<LocalProperty> set = resourceListener.dynamicProperties;
            if (set != null && set.contains(localProperty)) {
                Logger.infof("RemoteConfig.UpdateManager", "invokeDynamicPropertyChanges for resource: %s, lp: %s, newVal: %s", resourceType, localProperty, newValue);
                resourceListener.onPropertyChanged(localProperty, newValue, "dynamicProperty");
            }
        }
    }

    /**
     * Gson payload whose force_update_keys JSON field maps to forceUpdateKeys, which may be null.
     */
    private static class MonicaPushPayload implements Serializable {
        @SerializedName("force_update_keys")
        @Nullable
        List<String> forceUpdateKeys;
    }

    public enum ResourceType {
        MONICA,
        AB,
        Config
    }

    public enum LocalProperty {
        APP_VERSION("app_version"),
        ROM_VERSION("rom_version"),
        UID("uid"),
        CITY("city"),
        CHANNEL("channel"),
        MONICA_VERSION("monica_version"),
        XMG_ID("xmg_id");
        
        public String val;

        private LocalProperty(String val) {
            this.val = val;
        }
    }

    /**
     * supportedProperties drives the cold-launch check and dynamicProperties the runtime one;
     * updateAllLocalProperties copies both sets, so for it neither may be null.
     */
    public static abstract class ResourceListener {
        public Set<LocalProperty> dynamicProperties;
        private ResourceType resourceType;
        public Set<LocalProperty> supportedProperties;

        public ResourceListener(@NonNull ResourceType resourceType) {
            this.resourceType = resourceType;
        }

        public abstract void onPropertyChanged(LocalProperty localProperty, String newValue, String reason);
    }

    private void registerListeners() {
        // The boolean result is discarded; the passed TripleListener reacts only to key
        // ab_center.cur_version, rechecking the Monica version.
        RemoteConfig.getInstance().getBooleanDeferred("ab_center.cur_version", false, new TripleListener() {
            @Override
            public void onTriple(@Nullable String key, @Nullable String oldValue, @Nullable String newValue) {
                if (Objects.equals("ab_center.cur_version", key)) {
                    UpdateManager.this.updateMonicaVersion();
                }
            }
        });
        ClientInfoManager.getInstance().registerChangeListener(new ClientInfoManager.ClientInfoChangeListener() {
        });
        ConfigSource provider = RemoteConfig.getProvider();
        if (provider != null) {
            provider.setListener(new ConfigSource.ConfigListener() {
            });
        }
    }

    /**
     * MONICA_VERSION is never stored because its snapshot comes from the cache time; other values
     * are written only when they differ, with null or empty written as "".
     */
    private void saveLocalProperty(@NonNull ResourceType resourceType, @NonNull LocalProperty localProperty, String newValue) {
        if (localProperty == LocalProperty.MONICA_VERSION) {
            return;
        }
        if (!Objects.equals(storedLocalValue(resourceType, localProperty), newValue)) {
            if (TextUtils.isEmpty(newValue)) {
                newValue = "";
            }
            Logger.infof("RemoteConfig.UpdateManager", "update property %s for resourceType: %s with newValue: %s", localProperty.val, resourceType, newValue);
            this.localStore.putString("KEY_LOCAL_PROPERTY_PREFIX_" + resourceType + localProperty.val, newValue);
        }
    }

    /**
     * Ignored while the Monica gate is off.
     */
    public void onUidChanged(@Nullable String uid) {
        if (this.monicaAbCache.get().booleanValue()) {
            onDynamicPropertyChanged(LocalProperty.UID, uid);
        }
    }

    /**
     * Does nothing while the gate is off. Otherwise, for each listener of this resource type, it
     * stores the live value of every supported or dynamic property, with the HashSet dropping
     * duplicates and MONICA_VERSION skipped.
     */
    public void updateAllLocalProperties(@NonNull ResourceType resourceType) {
        if (this.monicaAbCache.get().booleanValue()) {
            Logger.info("RemoteConfig.UpdateManager", "updateAllLocalProperty with latest value. resourceType: " + resourceType);
            for (ResourceListener resourceListener : this.listeners) {
                if (resourceType == resourceListener.resourceType) {
                    HashSet properties = new HashSet(resourceListener.supportedProperties);
                    properties.addAll(resourceListener.dynamicProperties);
                    Iterator it = properties.iterator();
                    while (it.hasNext()) {
                        LocalProperty localProperty = (LocalProperty) it.next();
                        if (localProperty != LocalProperty.MONICA_VERSION) {
                            saveLocalProperty(resourceType, localProperty, currentLocalValue(localProperty));
                        }
                    }
                }
            }
        }
    }

    /**
     * With the gate off, the delegate gets an update with a null version and reason coldLaunch,
     * and neither the property check nor registerListeners runs.
     */
    public void scheduleInitExp() {
        ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#initExpAsync", new Runnable() {
            @Override
            public void run() {
                if (!UpdateManager.this.monicaAbCache.get().booleanValue()) {
                    Logger.info("RemoteConfig.UpdateManager", "Update Monica when cold-start");
                    ((MainTrigger) UpdateManager.this.delegate).onAbExpUpdate(null, null, "coldLaunch");
                    return;
                }
                UpdateManager.this.checkLocalProperties();
            }
        }, 2, TimeUnit.SECONDS);
    }

    public boolean isMonicaEnabled() {
        return this.monicaAbCache.get().booleanValue();
    }
}
