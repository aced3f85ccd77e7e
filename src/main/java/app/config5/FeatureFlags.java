package app.config5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Flag values plus status queries. reset, flush and refresh take no key.
 */
public interface FeatureFlags {
  void reset();

  void flush();

  void refresh();

  @Nullable
  String getValue(@NonNull String key);

  /**
   * The key may be null.
   */
  boolean containsKey(@Nullable String key);

  @Nullable
  boolean isEnabled();

  @Nullable
  String getLabel();

  boolean isForced();

  boolean isFallback();

  @Nullable
  boolean isCanary();

  boolean isStale();

  boolean isStale2();

  boolean isOffline();

  @Nullable
  boolean isWifi();

  boolean isWarm();

  boolean isReadable();

  boolean isFirstLaunch();

  boolean isSilent();

  @Nullable
  boolean isActive();

  boolean isNetworkOk();

  boolean isBlocked();

  @Nullable
  boolean isLimited();

  @Nullable
  String getStatus();

  @Nullable
  String getErrorCode();

  String getMode();

  String getVersion();

  String getType();

  boolean isEnabledByDefault();
}
