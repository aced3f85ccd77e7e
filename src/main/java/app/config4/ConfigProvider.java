/*
 * Holds one process-wide config store that callers set once and read through getInstance;
 * getInstance returns null until setInstance runs, and the volatile field makes a set instance
 * visible to other threads.
 */
package app.config4;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ConfigProvider {

    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static volatile ConfigProvider instance;

    @Nullable
    public static ConfigProvider getInstance() {
        return instance;
    }

    public static void setInstance(@NonNull ConfigProvider provider) {
        instance = provider;
    }

    public abstract String getString(@NonNull String key, @Nullable String defaultValue);

    /**
     * Stores value under key and returns whether it was written.
     */
    public abstract boolean putString(@NonNull String key, @NonNull String value);
}
