package config.remote;

import androidx.annotation.Nullable;

/**
 * Told of every configuration change, whatever its key.
 */
public interface ConfigBatchListener {

    /**
     * Every argument may be null.
     */
    void onConfigChanged(@Nullable String configSet, @Nullable String configItem, @Nullable String newValue);
}
