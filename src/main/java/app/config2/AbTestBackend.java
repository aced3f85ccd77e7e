package app.config2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Plain string lookup of an experiment value.
 */
public interface AbTestBackend {
    /**
     * @param key ab key
     * @param defval default value
     */
    @Nullable
    @Deprecated
    String getExpValue(@NonNull String key, @Nullable String defval);
}
