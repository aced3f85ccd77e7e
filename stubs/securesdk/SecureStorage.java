package securesdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stand-in for the secure-info SDK (device fingerprint and encryption in a native library of the maker, not served).
 * Where the SDK keeps its settings.
 */
public final class SecureStorage {
    public interface Callback {
        void putString(@NonNull String key, String value);

        String getString(@NonNull String key, @Nullable String defValue);

        void remove(@NonNull String key);
    }

    private SecureStorage() {
    }
}
