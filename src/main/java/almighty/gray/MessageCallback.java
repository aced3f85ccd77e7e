package almighty.gray;

import androidx.annotation.Nullable;

/**
 * Told the new value of one config item, its key split into group and name.
 */
public interface MessageCallback {
    void onMessage(@Nullable String group, @Nullable String name, @Nullable String value);
}
