package securesdk;

import androidx.annotation.NonNull;

/**
 * Stand-in for the secure-info SDK (device fingerprint and encryption in a native library of the maker, not served).
 * Where the SDK writes its log lines.
 */
public final class SecureLog {
    public interface Callback {
        void d(@NonNull String tag, @NonNull String message);

        void d(@NonNull String tag, @NonNull String message, Object... param);

        void info(@NonNull String tag, @NonNull String message);

        void warn(@NonNull String tag, @NonNull String message);

        void e(@NonNull String tag, @NonNull String message, Object... param);

        void i(@NonNull String tag, @NonNull String message, Object... param);

        void v(@NonNull String tag, @NonNull String message, Object... param);

        void w(@NonNull String tag, @NonNull String message, Object... param);
    }

    private SecureLog() {
    }
}
