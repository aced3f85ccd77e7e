/*
 * Fixed answers used by DefaultRemoteConfig. Each static method ignores its ConfigSource argument
 * and returns a constant: readiness, loading, AB, freeze and permission checks are false and both
 * times are zero.
 */
package app.config5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.arch.config.internal.abexp.AbExpValue;

public final class RemoteConfigDefaults {
  private RemoteConfigDefaults() {}

  /**
   * A new empty HashMap on each call; the raw type lets it serve as ConfigSource's Map<String,
   * String> return.
   */
  @Nullable
  public static Map getExtras(ConfigSource instance) {
    return new HashMap<>();
  }

  public static String getGroup(ConfigSource instance) {
    return "211";
  }

  public static boolean isReadyToUse(ConfigSource instance) {
    return false;
  }

  public static boolean isLoaded(ConfigSource instance) {
    return false;
  }

  /**
   * Does nothing, so a listener passed here is not kept.
   */
  public static void setListener(ConfigSource instance, @Nullable ConfigSource.ConfigListener listener) {}

  @Nullable
  public static boolean isAbEnabled(ConfigSource instance, @NonNull String key, @Nullable AbExpValue defaultValue) {
    return false;
  }

  @Nullable
  public static long getUpdateTime(ConfigSource instance) {
    return 0L;
  }

  @Nullable
  public static long getLastCheckTime(ConfigSource instance) {
    return 0L;
  }

  public static boolean isFrozen(ConfigSource instance) {
    return false;
  }

  /**
   * A new PolicyFlags on each call, with update, report and download all false.
   */
  @NonNull
  public static ConfigSource.PolicyFlags getPolicyFlags(ConfigSource instance) {
    return new ConfigSource.PolicyFlags(false, false, false);
  }

  public static boolean isAllowed(ConfigSource instance) {
    return false;
  }
}
