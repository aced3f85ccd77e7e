package okhttp3.strategy;

import androidx.annotation.NonNull;

/**
 * AB switches the HTTP client reads (installed through OkAbHolder).
 */
public interface IOkAb {
    /**
     * @return the switch's value; value when it is not set
     */
    boolean isTrue(@NonNull String key, boolean value);
}
