package xmg.mobilebase.secure;

import androidx.annotation.Nullable;

import securesdk.SecureLog;
import securesdk.SecureStorage;

/**
 * Stand-in for the secure-info SDK (device fingerprint and encryption in a native library of the maker, not served).
 * Keeps the log and storage callbacks the app gives the SDK.
 */
public final class ConfigManager {
    private static volatile SecureLog.Callback logCallback;
    private static volatile SecureStorage.Callback statCallback;

    private ConfigManager() {
    }

    public static void registerLogCallback(SecureLog.Callback callback) {
        logCallback = callback;
    }

    public static void registerStatCallback(SecureStorage.Callback callback) {
        statCallback = callback;
    }

    @Nullable
    public static SecureLog.Callback getLogCallback() {
        return logCallback;
    }

    @Nullable
    public static SecureStorage.Callback getStatCallback() {
        return statCallback;
    }
}
