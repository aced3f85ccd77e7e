/*
 * Reads and writes string settings through the shared ConfigProvider instance, returning the
 * caller's default on read, or false on write, when ConfigProvider.getInstance() yields null.
 */
package xmg.mobilebase.almighty.ai.storage;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import app.config4.ConfigProvider;

/**
 * Almighty Storage implementation
 */
public class AlmightyStorage {
    @Keep
    @NonNull
    public String getString(@NonNull String key, @NonNull String defaultValue) {
        ConfigProvider provider = ConfigProvider.getInstance();
        if (provider == null) {
            return defaultValue;
        }
        return provider.getString(key, defaultValue);
    }

    @Keep
    public boolean putString(@NonNull String key, @NonNull String value) {
        ConfigProvider provider = ConfigProvider.getInstance();
        if (provider == null) {
            return false;
        }
        return provider.putString(key, value);
    }
}
