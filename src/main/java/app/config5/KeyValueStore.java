/*
 * String-keyed store. Its typed getters take a fallback value and its setters report success as a
 * boolean; the WithCode pair wrap a read or write in a ConfigState.
 */
package app.config5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xmg.mobilebase.arch.config.base.bean.ConfigState;

public interface KeyValueStore {
  @Nullable
  String get(@NonNull String key, @Nullable String defaultValue);

  boolean putString(@NonNull String key, @Nullable String value);

  boolean getBoolean(@NonNull String key, boolean defaultValue);

  boolean putBoolean(@NonNull String key, boolean value);

  int getInt(@NonNull String key, int defaultValue);

  boolean putInt(@NonNull String key, int value);

  long getLong(@NonNull String key, long defaultValue);

  boolean putLong(@NonNull String key, long value);

  @Nullable
  String remove(@NonNull String key);

  @NonNull
  ConfigState decodeStringWithCode(@NonNull String key, @Nullable String defaultValue);

  @NonNull
  ConfigState encodeStringWithCode(@NonNull String key, @Nullable String value);

  /**
   * The contract allows null, so callers should handle both null and an empty array.
   */
  @Nullable
  String[] getAllKeys();

  void clear();
}
