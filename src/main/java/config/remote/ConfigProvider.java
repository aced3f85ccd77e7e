/*
 * Declares the operations ConfigManager forwards: batch listener and observer registration,
 * per-key subscription, and boolean and string lookups that take a fallback default.
 */
package config.remote;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ConfigProvider {

    void addListener(@NonNull ConfigBatchListener listener);

    void registerObserver(@NonNull ConfigObserverHandle handle);

    boolean getBoolean(@NonNull String key, boolean defaultValue, @NonNull ConfigListener listener);

    boolean subscribe(@NonNull String key, @NonNull ConfigListener listener);

    @Nullable
    String getConfiguration(@NonNull String key, @Nullable String defaultValue);


}
