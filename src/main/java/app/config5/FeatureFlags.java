/*
 * A flag interface that DefaultRemoteConfig implements with an anonymous class answering from
 * FeatureFlagDefaults.
 */
package app.config5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The switches of the remote-config engine (its control center): start-up hooks, keyed switches and
 * the engine's own flags. init, startTracking and startSync take no key.
 */
public interface FeatureFlags {
  void init();

  void startTracking();

  void startSync();

  /**
   * The contract allows null for an unknown key; the FeatureFlagDefaults answer is "1" for every
   * key.
   */
  @Nullable
  String getSwitchValue(@NonNull String key);

  /**
   * Accepts a null key, unlike getSwitchValue.
   */
  boolean isSwitchOn(@Nullable String key);

  @Nullable
  boolean isCdnDownloadEnabled();

  @Nullable
  String getLabel();

  boolean isTitanUpdateConfigOpen();

  boolean isTitanProcessExpInit();

  @Nullable
  boolean isFrequencyPersistenceEnabled();

  boolean longLinkProcessInitDefault();

  boolean isMonicaAbEnabled();

  boolean expProcessInitDefault();

  @Nullable
  boolean isMultiProcessSupported();

  boolean isExpValueEncrypt();

  boolean isSavePresetEnabled();

  boolean isUidCheckEnabled();

  boolean isMmkvErrorBottomSwitch();

  @Nullable
  boolean useHandlerThread();

  boolean useProcessLock();

  boolean isOpenExpRelateCmt();

  @Nullable
  boolean isOpenFixExpReportTime();

  /**
   * Frequencies and the gray ratio are strings, so a caller has to parse them to use them as
   * numbers.
   */
  @Nullable
  String getReportFrequency();

  @Nullable
  String getGrayRatio();

  String getReportConfigFrequency();

  String getReportAbFrequency();

  String getReportExpFrequency();

  boolean shouldDeleteTempFiles();

  boolean isProcessLockModify();

  boolean isTestConfigEnabled();

  boolean isTriggerRandomReport();
}
