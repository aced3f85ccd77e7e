package config.remote;

import androidx.annotation.Nullable;

/**
 * Observes the configuration as a whole: told the old and the new version (cvv) on each change.
 */
public interface ConfigObserverHandle {

    /**
     * Both arguments may be null.
     */
    void onChanged(@Nullable String oldValue, @Nullable String newValue);
}
