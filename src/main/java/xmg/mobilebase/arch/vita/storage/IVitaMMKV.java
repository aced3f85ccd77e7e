package xmg.mobilebase.arch.vita.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A key-value store the app provides for the component manager's records.
 */
public interface IVitaMMKV {

    @Nullable
    String getString(@NonNull String key, @Nullable String defaultValue);

    void putString(@NonNull String key, @Nullable String value);

    void remove(@NonNull String key);
}
