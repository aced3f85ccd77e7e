package app.config5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Constant answers for FeatureFlags. The instance and key arguments are ignored, so each method
 * returns the same value on every call.
 */
public final class FeatureFlagDefaults {
  private FeatureFlagDefaults() {}

  /**
   * reset, flush and refresh do nothing because there is no state to act on.
   */
  public static void reset(FeatureFlags instance) {}

  public static void flush(FeatureFlags instance) {}

  public static void refresh(FeatureFlags instance) {}

  @Nullable
  public static String getValue(FeatureFlags instance, @NonNull String key) {
    // Returns the same "1" for any key, never null.
    return "1";
  }

  public static boolean containsKey(FeatureFlags instance, @Nullable String key) {
    // Returns true even for null or unknown keys, which matches getValue never returning null.
    return true;
  }

  @Nullable
  public static boolean isEnabled(FeatureFlags instance) {
    return true;
  }

  @Nullable
  public static String getLabel(FeatureFlags instance) {
    return "true";
  }

  public static boolean isForced(FeatureFlags instance) {
    return false;
  }

  public static boolean isFallback(FeatureFlags instance) {
    return false;
  }

  @Nullable
  public static boolean isCanary(FeatureFlags instance) {
    return true;
  }

  public static boolean isStale(FeatureFlags instance) {
    return false;
  }

  public static boolean isStale2(FeatureFlags instance) {
    // Answers true while isStale answers false. The two are independent.
    return true;
  }

  public static boolean isOffline(FeatureFlags instance) {
    return false;
  }

  @Nullable
  public static boolean isWifi(FeatureFlags instance) {
    return true;
  }

  public static boolean isWarm(FeatureFlags instance) {
    return false;
  }

  public static boolean isReadable(FeatureFlags instance) {
    return true;
  }

  public static boolean isFirstLaunch(FeatureFlags instance) {
    return true;
  }

  public static boolean isSilent(FeatureFlags instance) {
    return false;
  }

  @Nullable
  public static boolean isActive(FeatureFlags instance) {
    return true;
  }

  public static boolean isNetworkOk(FeatureFlags instance) {
    return true;
  }

  public static boolean isBlocked(FeatureFlags instance) {
    return false;
  }

  @Nullable
  public static boolean isLimited(FeatureFlags instance) {
    return false;
  }

  @Nullable
  public static String getStatus(FeatureFlags instance) {
    return "200";
  }

  @Nullable
  public static String getErrorCode(FeatureFlags instance) {
    return "0";
  }

  public static String getMode(FeatureFlags instance) {
    return "1";
  }

  public static String getVersion(FeatureFlags instance) {
    return "1";
  }

  public static String getType(FeatureFlags instance) {
    return "1";
  }

  public static boolean isEnabledByDefault(FeatureFlags instance) {
    return true;
  }
}
