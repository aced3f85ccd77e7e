/*
 * Answers the remote config engine from three places: a property map copied at construction and
 * extended by updateParams, the domain module for hosts and region, and the key-value store for
 * the user id. Several answers are fixed (ready, loaded, all three policy flags true). Many others
 * are passed back to RemoteConfigDefaults with this source as the argument. The region is captured
 * once at construction so isRegionChanged can compare against it later.
 */
package com.melvetor.bg.mbasic.remoteconfig;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.base.util.AppStateMonitor;
import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.domain.Env;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import java.util.HashMap;
import java.util.Map;

import app.channel.TmsChannel;
import app.config5.ConfigSource;
import app.config5.DefaultRemoteConfig;
import app.config5.FeatureFlags;
import app.config5.KeyValueStore;
import app.config5.RemoteConfigDefaults;
import xmg.mobilebase.arch.config.internal.abexp.AbExpValue;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;

/**
 * The app's source for the remote config engine (RemoteConfig.setProvider): the app numbers and
 * keys RemoteConfigApi.init was given, the hosts of the domain table, the signed-in user, stores
 * kept in MMKV and the engine's reports sent through ReportApi. The engine's own switches keep
 * their defaults.
 */
public class AppConfigSource implements ConfigSource {

    /**
     * Holds the init keys plus anything updateParams adds. A later value under the same key
     * replaces the earlier one.
     */
    private final Map<String, String> properties = new HashMap<>();
    /**
     * The engine's stock source, used only for the feature flags and debug switches.
     */
    private final ConfigSource defaults = new DefaultRemoteConfig();
    /**
     * Region name read at construction. It is the fixed reference for isRegionChanged.
     */
    private final String startRegion;
    /**
     * Stays 0 until the first updateParams. It is volatile, so a reader on another thread sees the
     * latest stamp.
     */
    private volatile long updateTime;

    public AppConfigSource(@NonNull Map<String, String> properties) {
        this.properties.putAll(properties);
        // This calls name() on the domain module's region during construction, so that region must
        // be non-null when RemoteConfigApi.init builds this source.
        this.startRegion = getRegion();
    }

    private static DomainApi domainApi() {
        return ModuleApi.get(DomainApi.class);
    }

    /**
     * A missing key gives "" rather than null, so ConfigInfo never receives null for these keys.
     */
    private String property(String key) {
        String value = properties.get(key);
        return value == null ? "" : value;
    }

    @Override
    public boolean isReadyToUse() {
        return true;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Nullable
    @Override
    public String getTag() {
        return "";
    }

    @Nullable
    @Override
    public String getSubTag() {
        return "";
    }

    @Override
    public String getGroup() {
        // A reportGroupId in the properties wins. Without it, the engine's default group for this
        // source is used.
        String group = properties.get("reportGroupId");
        return group == null ? RemoteConfigDefaults.getGroup(this) : group;
    }

    @Nullable
    @Override
    public Map<String, String> getExtras() {
        // A copy, so changes the engine makes to the returned map do not reach the properties.
        return new HashMap<>(properties);
    }

    /**
     * The signed-in user's id, as the app stores it ("" before sign-in).
     */
    @Nullable
    @Override
    public String getUserId() {
        // The store is read on every call, so a sign-in or sign-out shows up at the next read. A
        // missing value becomes "".
        String uid = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).getString("user_id");
        return uid == null ? "" : uid;
    }

    @NonNull
    @Override
    public FeatureFlags getFeatureFlags() {
        return defaults.getFeatureFlags();
    }

    @NonNull
    @Override
    public PolicyFlags getPolicyFlags() {
        return new PolicyFlags(true, true, true);
    }

    /**
     * name: the AB app number, value: the config app id, source: the experiment app key.
     */
    @NonNull
    @Override
    public ConfigInfo getConfigInfo() {
        return new ConfigInfo(property("remoteConfigAppNumber"), property("mangoConfigAppNumber"),
                property("abtestAppKey"));
    }

    @NonNull
    @Override
    public ConfigTexts getTexts() {
        return new ConfigTexts() {
            @NonNull
            @Override
            public String getHost() {
                // Each host is looked up on every call, so a change in the domain table is seen at
                // the next request.
                return domainApi().getDomain(DomainType.CONFIG_CDN);
            }

            @NonNull
            @Override
            public String getApiHost() {
                return domainApi().getDomain(DomainType.CONFIG_CHECK);
            }

            @NonNull
            @Override
            public String getAbTestHost() {
                return domainApi().getDomain(DomainType.CONFIG_AB);
            }

            @NonNull
            @Override
            public String getExperimentHost(boolean isProd) {
                // isProd true selects the experiment host of Env.PROC, false that of Env.TEST.
                return domainApi().getDomain(DomainType.CONFIG_EXP, isProd ? Env.PROC : Env.TEST);
            }
        };
    }

    @Override
    public boolean isAbEnabled(@NonNull String key, @Nullable AbExpValue defaultValue) {
        return RemoteConfigDefaults.isAbEnabled(this, key, defaultValue);
    }

    @Override
    public void updateParams(@Nullable Map<String, String> params) {
        if (params != null) {
            properties.putAll(params);
        }
        // The stamp moves even when params is null, so an empty update still counts as an update.
        updateTime = System.currentTimeMillis();
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * One MMKV module per store name; a lazy store is opened on its first use.
     */
    @NonNull
    @Override
    public Supplier<KeyValueStore> getCachedStore(@NonNull final String defaultCacheKey, boolean makeDefaultLazy) {
        if (makeDefaultLazy) {
            return Functions.cache(() -> new MmkvConfigStore(defaultCacheKey, false));
        }
        return Functions.just(new MmkvConfigStore(defaultCacheKey, false));
    }

    @Override
    public void setListener(@Nullable ConfigListener listener) {
        RemoteConfigDefaults.setListener(this, listener);
    }

    @Override
    public long getLastCheckTime() {
        return RemoteConfigDefaults.getLastCheckTime(this);
    }

    @Override
    public boolean isFrozen() {
        return RemoteConfigDefaults.isFrozen(this);
    }

    @Override
    public boolean isAllowed() {
        return RemoteConfigDefaults.isAllowed(this);
    }

    /**
     * The engine passes its report group as the first value, then tags, text values and numbers.
     */
    @Override
    public void reportStats(long groupId, @Nullable Map<String, String> tags, @Nullable Map<String, String> strParams, @Nullable Map<String, Long> longParams) {
        // Stats and events take the same path: the same group, tags and maps, with null as the
        // fourth argument of reportCustom.
        ModuleApi.get(ReportApi.class).reportCustom(groupId, tags, strParams, null, longParams);
    }

    @Override
    public void reportEvents(long groupId, @Nullable Map<String, String> tags, @Nullable Map<String, String> strParams, @Nullable Map<String, Long> longParams) {
        ModuleApi.get(ReportApi.class).reportCustom(groupId, tags, strParams, null, longParams);
    }

    @Nullable
    @Override
    public String getRegion() {
        return domainApi().getRegion().name();
    }

    @Override
    public boolean isRegionChanged() {
        // Names are compared on every call, so moving back to the starting region makes this false
        // again.
        return !startRegion.equals(getRegion());
    }

    @Override
    public boolean isStartedByUser() {
        // A start counts as user-started whenever the app is in the foreground at the moment of
        // the call.
        return AppStateMonitor.getInstance().isInForeground();
    }

    @Override
    public void reportAbTag(@Nullable Map<String, String> tags) {
        // getGroup must be a decimal number, or Long.parseLong throws NumberFormatException. For
        // example, a reportGroupId of "10023" reports to group 10023.
        ModuleApi.get(ReportApi.class).reportCustom(Long.parseLong(getGroup()), tags, null, null, null);
    }

    @NonNull
    @Override
    public DebugSwitches getDebugSwitches() {
        return defaults.getDebugSwitches();
    }
}
