/*
 * Constant answers for the FeatureFlags view built by DefaultRemoteConfig. Each static method
 * takes the calling FeatureFlags, ignores it and every other argument, and returns a fixed value.
 * Keyed lookups treat every switch as on with value "1", while frequency and ratio settings come
 * back as numeric strings.
 */
package app.config5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class FeatureFlagDefaults {
  /**
   * The private constructor keeps the class from being instantiated outside itself; only the
   * static methods are used.
   */
  private FeatureFlagDefaults() {}

  /**
   * init, startTracking and startSync do nothing because there is no state to act on.
   */
  public static void init(FeatureFlags instance) {}

  public static void startTracking(FeatureFlags instance) {}

  public static void startSync(FeatureFlags instance) {}

  @Nullable
  public static String getSwitchValue(FeatureFlags instance, @NonNull String key) {
    return "1";
  }

  public static boolean isSwitchOn(FeatureFlags instance, @Nullable String key) {
    // Returns true even for null or unknown keys, which matches getSwitchValue never returning null.
    return true;
  }

  /**
   * CDN download, frequency persistence and multi-process support are all true.
   */
  @Nullable
  public static boolean isCdnDownloadEnabled(FeatureFlags instance) {
    return true;
  }

  /**
   * The text "true" as a String, not a boolean.
   */
  @Nullable
  public static String getLabel(FeatureFlags instance) {
    return "true";
  }

  /**
   * The Titan update, Titan process-init, long-link and experiment process-init switches are all
   * false.
   */
  public static boolean isTitanUpdateConfigOpen(FeatureFlags instance) {
    return false;
  }

  public static boolean isTitanProcessExpInit(FeatureFlags instance) {
    return false;
  }

  @Nullable
  public static boolean isFrequencyPersistenceEnabled(FeatureFlags instance) {
    return true;
  }

  public static boolean longLinkProcessInitDefault(FeatureFlags instance) {
    return false;
  }

  public static boolean isMonicaAbEnabled(FeatureFlags instance) {
    return true;
  }

  public static boolean expProcessInitDefault(FeatureFlags instance) {
    return false;
  }

  @Nullable
  public static boolean isMultiProcessSupported(FeatureFlags instance) {
    return true;
  }

  /**
   * Experiment values are reported as not encrypted; saving presets and UID checks are on.
   */
  public static boolean isExpValueEncrypt(FeatureFlags instance) {
    return false;
  }

  public static boolean isSavePresetEnabled(FeatureFlags instance) {
    return true;
  }

  public static boolean isUidCheckEnabled(FeatureFlags instance) {
    return true;
  }

  public static boolean isMmkvErrorBottomSwitch(FeatureFlags instance) {
    return false;
  }

  /**
   * Both the handler-thread and process-lock switches return true.
   */
  @Nullable
  public static boolean useHandlerThread(FeatureFlags instance) {
    return true;
  }

  public static boolean useProcessLock(FeatureFlags instance) {
    return true;
  }

  public static boolean isOpenExpRelateCmt(FeatureFlags instance) {
    return false;
  }

  @Nullable
  public static boolean isOpenFixExpReportTime(FeatureFlags instance) {
    return false;
  }

  /**
   * "200" as a string; the value is returned unparsed.
   */
  @Nullable
  public static String getReportFrequency(FeatureFlags instance) {
    return "200";
  }

  /**
   * "0" as a string.
   */
  @Nullable
  public static String getGrayRatio(FeatureFlags instance) {
    return "0";
  }

  /**
   * The config, AB and experiment report frequencies all return "1".
   */
  public static String getReportConfigFrequency(FeatureFlags instance) {
    return "1";
  }

  public static String getReportAbFrequency(FeatureFlags instance) {
    return "1";
  }

  public static String getReportExpFrequency(FeatureFlags instance) {
    return "1";
  }

  /**
   * True; the process-lock-modify, test-config and random-report switches after it return false.
   */
  public static boolean shouldDeleteTempFiles(FeatureFlags instance) {
    return true;
  }

  public static boolean isProcessLockModify(FeatureFlags instance) {
    return false;
  }

  public static boolean isTestConfigEnabled(FeatureFlags instance) {
    return false;
  }

  public static boolean isTriggerRandomReport(FeatureFlags instance) {
    return false;
  }
}
