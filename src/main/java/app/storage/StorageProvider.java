/*
 * Holds one process-wide KeyValueStore that callers replace through setStore. Until then, a no-op
 * store returns null for every read, ignoring defValue, and false for every write. setStore
 * ignores null, and the volatile field makes a replacement visible to other threads.
 */
package app.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class StorageProvider {
    private static volatile KeyValueStore store = new KeyValueStore() {
        @Nullable
        @Override
        public String getString(@NonNull String key, @Nullable String defValue) {
            return null;
        }

        @Override
        public boolean putString(@NonNull String key, @NonNull String value) {
            return false;
        }
    };

    @NonNull
    public static KeyValueStore getStore() {
        return store;
    }

    public static void setStore(@NonNull KeyValueStore keyValueStore) {
        if (keyValueStore != null) {
            StorageProvider.store = keyValueStore;
        }
    }
}
