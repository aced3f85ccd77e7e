package almighty.gray;

import androidx.annotation.NonNull;

/**
 * Told the new result of an AB key when it changes.
 */
public interface BooleanCallback {
    void onResult(@NonNull String key, boolean value);
}
