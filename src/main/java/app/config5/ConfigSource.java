package app.config5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import xmg.mobilebase.arch.config.internal.abexp.AbExpValue;
import xmg.mobilebase.arch.foundation.function.Supplier;

/**
 * Source of remote configuration: readiness, flags, texts, a key-value store and reporting.
 */
public interface ConfigSource {
  boolean isReadyToUse();

  boolean isLoaded();

  @Nullable
  String getTag();

  @Nullable
  String getSubTag();

  String getGroup();

  @Nullable
  Map<String, String> getExtras();

  @Nullable
  String getUserId();

  @NonNull
  FeatureFlags getFeatureFlags();

  @NonNull
  PolicyFlags getPolicyFlags();

  @NonNull
  ConfigInfo getConfigInfo();

  @NonNull
  ConfigTexts getTexts();

  @Nullable
  boolean isAbEnabled(@NonNull String key, @Nullable AbExpValue defaultValue);

  void updateParams(@Nullable Map<String, String> params);

  @Nullable
  long getUpdateTime();

  /**
   * Returns a supplier of the store, not the store itself.
   */
  @NonNull
  Supplier<KeyValueStore> getCachedStore(@NonNull String defaultCacheKey, boolean makeDefaultLazy);

  void setListener(@Nullable ConfigListener listener);

  @Nullable
  long getLastCheckTime();

  boolean isFrozen();

  boolean isAllowed();

  void reportStats(long timestamp, @Nullable Map<String, String> strParams, @Nullable Map<String, String> tags, @Nullable Map<String, Long> longParams);

  void reportEvents(long timestamp, @Nullable Map<String, String> message, @Nullable Map<String, String> strParams, @Nullable Map<String, Long> longParams);

  /** The region the config is served for. */
  @Nullable
  String getRegion();

  /** Whether the region changed since the config was last fetched. */
  boolean isRegionChanged();

  /** Whether this process was started by the user (not woken in the background). */
  boolean isStartedByUser();

  /** Reports an AB trigger ("ab_tag" entry). */
  void reportAbTag(@Nullable Map<String, String> tags);

  /** Which debug overrides the engine's debuggers may apply. */
  @NonNull
  DebugSwitches getDebugSwitches();

  /**
   * A plain mutable holder. The constructor takes non-null strings, but the fields can be
   * reassigned later.
   */
  class ConfigInfo {
    public String name;
    public String value;
    public String source;

    public ConfigInfo(@NonNull String name, @NonNull String value, @NonNull String source) {
      this.name = name;
      this.value = value;
      this.source = source;
    }
  }

  /**
   * The hosts the engine talks to: config, API, AB test and experiment (production or test).
   */
  interface ConfigTexts {
    @NonNull
    String getHost();

    @NonNull
    String getApiHost();

    @NonNull
    String getAbTestHost();

    @NonNull
    String getExperimentHost(boolean isProd);
  }

  /**
   * Debug overrides, one per debugger (AB, monika, config); all off unless the app turns them on.
   */
  class DebugSwitches {
    public boolean abEnabled;
    public boolean monikaEnabled;
    public boolean configEnabled;
  }

  /**
   * Has no methods, so setting a listener gives implementations nothing to call.
   */
  interface ConfigListener {

  }

  /**
   * Three independent permissions. RemoteConfigDefaults sets all of them to false.
   */
  class PolicyFlags {
    public boolean allowUpdate;
    public boolean allowReport;
    public boolean allowDownload;

    public PolicyFlags(boolean allowUpdate, boolean allowReport, boolean allowDownload) {
      this.allowUpdate = allowUpdate;
      this.allowReport = allowReport;
      this.allowDownload = allowDownload;
    }
  }
}
