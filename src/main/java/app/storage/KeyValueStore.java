/*
 * String key-value storage contract: reads fall back to a default, and writes report success as a
 * boolean.
 */
package app.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface KeyValueStore {
    @Nullable
    String getString(@NonNull String key, @Nullable String defValue);

    boolean putString(@NonNull String key, @NonNull String value);


}
