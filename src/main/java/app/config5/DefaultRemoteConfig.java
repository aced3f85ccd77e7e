/*
 * Implements ConfigSource from constants. Tags, user id and region are empty strings, readiness,
 * AB, freeze and permission checks are false, and times are zero. Group "211", empty extras and
 * all-false policy flags come from RemoteConfigDefaults. The FeatureFlags view passes every call
 * to FeatureFlagDefaults. getCachedStore hands out a key-value store that keeps nothing: reads
 * echo the caller's default and writes report failure. No fields are held, so each getter that
 * returns an object builds a new one.
 */
package app.config5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import xmg.mobilebase.arch.config.base.bean.ConfigState;
import xmg.mobilebase.arch.config.internal.abexp.AbExpValue;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;

// Inert configuration source: every value is a fixed default and writes are ignored.
public class DefaultRemoteConfig implements ConfigSource {
  /**
   * False through RemoteConfigDefaults, so code that checks readiness sees this source as not
   * ready.
   */
  @Override
  public boolean isReadyToUse() {
    return RemoteConfigDefaults.isReadyToUse(this);
  }

  @Override
  public boolean isLoaded() {
    return RemoteConfigDefaults.isLoaded(this);
  }

  /**
   * Returns an empty string rather than null, as do getSubTag, getUserId and getRegion.
   */
  @Override
  public String getTag() {
    return "";
  }

  @Nullable
  @Override
  public String getSubTag() {
    return "";
  }

  /**
   * The fixed group "211" from RemoteConfigDefaults.
   */
  @Override
  public String getGroup() {
    return RemoteConfigDefaults.getGroup(this);
  }

  /**
   * A new empty HashMap on each call, so a caller that fills it changes nothing shared.
   */
  @Nullable
  @Override
  public Map<String, String> getExtras() {
    return RemoteConfigDefaults.getExtras(this);
  }

  @Nullable
  @Override
  public String getUserId() {
    return "";
  }

  /**
   * Builds a new anonymous FeatureFlags on each call. Each of its methods passes that instance to
   * the FeatureFlagDefaults method of the same name, which ignores it and returns a constant, so
   * all such instances answer alike.
   */
  @NonNull
  @Override
  public FeatureFlags getFeatureFlags() {
    return new FeatureFlags() {
      @Override
      public void init() {
        FeatureFlagDefaults.init(this);
      }

      @Override
      public void startTracking() {
        FeatureFlagDefaults.startTracking(this);
      }

      @Override
      public void startSync() {
        FeatureFlagDefaults.startSync(this);
      }

      // "1" for any key, including keys that were never configured.
      @Nullable
      @Override
      public String getSwitchValue(@NonNull String key) {
        return FeatureFlagDefaults.getSwitchValue(this, key);
      }

      // True for any key, null included.
      @Override
      public boolean isSwitchOn(@Nullable String key) {
        return FeatureFlagDefaults.isSwitchOn(this, key);
      }

      @Nullable
      @Override
      public boolean isCdnDownloadEnabled() {
        return FeatureFlagDefaults.isCdnDownloadEnabled(this);
      }

      // The text "true", returned as a String.
      @Nullable
      @Override
      public String getLabel() {
        return FeatureFlagDefaults.getLabel(this);
      }

      // This and the process-init switches below come back false from FeatureFlagDefaults.
      @Override
      public boolean isTitanUpdateConfigOpen() {
        return FeatureFlagDefaults.isTitanUpdateConfigOpen(this);
      }

      @Override
      public boolean isTitanProcessExpInit() {
        return FeatureFlagDefaults.isTitanProcessExpInit(this);
      }

      @Nullable
      @Override
      public boolean isFrequencyPersistenceEnabled() {
        return FeatureFlagDefaults.isFrequencyPersistenceEnabled(this);
      }

      @Override
      public boolean longLinkProcessInitDefault() {
        return FeatureFlagDefaults.longLinkProcessInitDefault(this);
      }

      @Override
      public boolean isMonicaAbEnabled() {
        return FeatureFlagDefaults.isMonicaAbEnabled(this);
      }

      @Override
      public boolean expProcessInitDefault() {
        return FeatureFlagDefaults.expProcessInitDefault(this);
      }

      @Override
      public boolean isMultiProcessSupported() {
        return FeatureFlagDefaults.isMultiProcessSupported(this);
      }

      @Override
      public boolean isSavePresetEnabled() {
        return FeatureFlagDefaults.isSavePresetEnabled(this);
      }

      @Override
      public boolean isExpValueEncrypt() {
        return FeatureFlagDefaults.isExpValueEncrypt(this);
      }

      @Override
      public boolean isMmkvErrorBottomSwitch() {
        return FeatureFlagDefaults.isMmkvErrorBottomSwitch(this);
      }

      @Override
      public boolean isUidCheckEnabled() {
        return FeatureFlagDefaults.isUidCheckEnabled(this);
      }

      @Override
      public boolean useHandlerThread() {
        return FeatureFlagDefaults.useHandlerThread(this);
      }

      @Override
      public boolean useProcessLock() {
        return FeatureFlagDefaults.useProcessLock(this);
      }

      @Override
      public boolean isOpenExpRelateCmt() {
        return FeatureFlagDefaults.isOpenExpRelateCmt(this);
      }

      @Nullable
      @Override
      public boolean isOpenFixExpReportTime() {
        return FeatureFlagDefaults.isOpenFixExpReportTime(this);
      }

      // "200" as a string, passed through unparsed.
      @Nullable
      @Override
      public String getReportFrequency() {
        return FeatureFlagDefaults.getReportFrequency(this);
      }

      // "0" as a string.
      @Nullable
      @Override
      public String getGrayRatio() {
        return FeatureFlagDefaults.getGrayRatio(this);
      }

      // "1", the same value as the AB and experiment report frequencies.
      @Override
      public String getReportConfigFrequency() {
        return FeatureFlagDefaults.getReportConfigFrequency(this);
      }

      @Override
      public String getReportAbFrequency() {
        return FeatureFlagDefaults.getReportAbFrequency(this);
      }

      @Override
      public String getReportExpFrequency() {
        return FeatureFlagDefaults.getReportExpFrequency(this);
      }

      @Override
      public boolean shouldDeleteTempFiles() {
        return FeatureFlagDefaults.shouldDeleteTempFiles(this);
      }

      @Override
      public boolean isProcessLockModify() {
        return FeatureFlagDefaults.isProcessLockModify(this);
      }

      @Override
      public boolean isTestConfigEnabled() {
        return FeatureFlagDefaults.isTestConfigEnabled(this);
      }

      @Override
      public boolean isTriggerRandomReport() {
        return FeatureFlagDefaults.isTriggerRandomReport(this);
      }
    };
  }

  /**
   * Update, report and download are all false, in a new object on each call.
   */
  @NonNull
  @Override
  public PolicyFlags getPolicyFlags() {
    return RemoteConfigDefaults.getPolicyFlags(this);
  }

  /**
   * Name, value and source are all empty strings, in a new object on each call.
   */
  @NonNull
  @Override
  public ConfigInfo getConfigInfo() {
    return new ConfigInfo("", "", "");
  }

  @NonNull
  @Override
  public ConfigTexts getTexts() {
    // Every host is an empty string, whatever isProd is.
    return new ConfigTexts() {
      @NonNull
      @Override
      public String getHost() {
        return "";
      }

      @NonNull
      @Override
      public String getApiHost() {
        return "";
      }

      @NonNull
      @Override
      public String getAbTestHost() {
        return "";
      }

      @NonNull
      @Override
      public String getExperimentHost(boolean isProd) {
        return "";
      }
    };
  }

  /**
   * False for every key; defaultValue is passed on but RemoteConfigDefaults ignores it.
   */
  @Override
  public boolean isAbEnabled(@NonNull String key, @Nullable AbExpValue defaultValue) {
    return RemoteConfigDefaults.isAbEnabled(this, key, defaultValue);
  }

  /**
   * Ignores params; nothing is stored, so later getters are unaffected.
   */
  @Override
  public void updateParams(@Nullable Map<String, String> params) {

  }

  /**
   * 0 through RemoteConfigDefaults, as is getLastCheckTime.
   */
  @Nullable
  @Override
  public long getUpdateTime() {
    return RemoteConfigDefaults.getUpdateTime(this);
  }

  /**
   * Both arguments are ignored. Each get on the inner supplier builds a new store object, but
   * since the store holds no state, any two of them answer alike.
   */
  @NonNull
  @Override
  public Supplier<KeyValueStore> getCachedStore(
      @NonNull String defaultCacheKey, boolean makeDefaultLazy) {
    return Functions.cache(
        new Supplier<KeyValueStore>() {
          @Override
          public KeyValueStore get() {
            return new KeyValueStore() {
              // Returns an enabled ConfigState carrying the caller's default as payload;
              // decodeStringWithCode("k", "x") gives an enabled state with payload "x", whatever
              // was encoded before.
              @NonNull
              @Override
              public ConfigState decodeStringWithCode(
                  @NonNull String key, @Nullable String defValue) {
                return withPayload(defValue);
              }

              // Reports the write as enabled but stores nothing; a later decode of the same key
              // still returns only its default.
              @NonNull
              @Override
              public ConfigState encodeStringWithCode(
                  @NonNull String key, @Nullable String value) {
                return createEnabled();
              }

              @Nullable
              @Override
              public String get(@NonNull String key, @Nullable String defaultValue) {
                return defaultValue;
              }

              // Every put returns false and keeps nothing, so each get returns its default
              // argument: putInt("n", 5) followed by getInt("n", 1) gives 1.
              @Override
              public boolean putString(@NonNull String key, @Nullable String value) {
                return false;
              }

              @Override
              public boolean getBoolean(@NonNull String key, boolean defaultValue) {
                return defaultValue;
              }

              @Override
              public boolean putBoolean(@NonNull String key, boolean value) {
                return false;
              }

              @Override
              public int getInt(@NonNull String key, int defaultValue) {
                return defaultValue;
              }

              @Override
              public boolean putInt(@NonNull String key, int value) {
                return false;
              }

              @Override
              public long getLong(@NonNull String key, long defaultValue) {
                return defaultValue;
              }

              @Override
              public boolean putLong(@NonNull String key, long value) {
                return false;
              }

              // An empty string rather than null, whether or not the key was ever written.
              @Nullable
              @Override
              public String remove(@NonNull String key) {
                return "";
              }

              @NonNull
              private ConfigState createEnabled() {
                ConfigState state = new ConfigState();
                state.setEnabled(true);
                return state;
              }

              // Same as createEnabled, plus a payload, which is null when the caller's default is
              // null.
              @NonNull
              private ConfigState withPayload(@Nullable Object payload) {
                ConfigState result = new ConfigState();
                result.setEnabled(true);
                result.setPayload(payload);
                return result;
              }

              // An empty array rather than null, so callers can iterate without a null check.
              @Nullable
              @Override
              public String[] getAllKeys() {
                return new String[0];
              }

              // There is nothing stored to remove.
              @Override
              public void clear() {

              }
            };
          }
        });
  }

  /**
   * RemoteConfigDefaults.setListener has an empty body, so the listener is not kept and is never
   * called.
   */
  @Override
  public void setListener(@Nullable ConfigListener listener) {
    RemoteConfigDefaults.setListener(this, listener);
  }

  @Override
  public long getLastCheckTime() {
    return RemoteConfigDefaults.getLastCheckTime(this);
  }

  /**
   * False through RemoteConfigDefaults, as is isAllowed.
   */
  @Override
  public boolean isFrozen() {
    return RemoteConfigDefaults.isFrozen(this);
  }

  @Override
  public boolean isAllowed() {
    return RemoteConfigDefaults.isAllowed(this);
  }

  /**
   * Both report methods discard all their arguments.
   */
  @Override
  public void reportStats(long timestamp, @Nullable Map<String, String> strParams, @Nullable Map<String, String> tags, @Nullable Map<String, Long> longParams) {

  }

  @Override
  public void reportEvents(long timestamp, @Nullable Map<String, String> strParams, @Nullable Map<String, String> tags, @Nullable Map<String, Long> longParams) {

  }

  @Nullable
  @Override
  public String getRegion() {
    return "";
  }

  /**
   * False, as is isStartedByUser.
   */
  @Override
  public boolean isRegionChanged() {
    return false;
  }

  @Override
  public boolean isStartedByUser() {
    return false;
  }

  /**
   * The tags are discarded.
   */
  @Override
  public void reportAbTag(@Nullable Map<String, String> tags) {

  }

  @NonNull
  @Override
  public DebugSwitches getDebugSwitches() {
    // A new object with every switch off.
    return new DebugSwitches();
  }
}
