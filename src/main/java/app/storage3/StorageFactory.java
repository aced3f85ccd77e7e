/*
 * Opens a key-value store by key and spanProc flag, and defines the typed reads and writes,
 * removal, key listing and clearing that an opened store offers.
 */
package app.storage3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface StorageFactory {

    Storage openStorage(final String key, final boolean spanProc);

    interface Storage {
        void clear();

        String[] getAllKeys();

        /**
         * Each typed getter takes the value to fall back on.
         */
        boolean getBoolean(@NonNull final String key, final boolean defaultValue);

        int getInt(@NonNull final String key, final int defaultValue);

        long getLong(@NonNull final String key, final long defaultValue);

        @Nullable
        String getString(@NonNull final String key, final String defaultValue);

        void putBoolean(@NonNull final String key, final boolean value);

        void putInt(@NonNull final String key, final int value);

        void putLong(@NonNull final String key, final long value);

        void putString(@NonNull final String key, final String value);

        @Nullable
        void remove(@NonNull final String key);
    }
}
