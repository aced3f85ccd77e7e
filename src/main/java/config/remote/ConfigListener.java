/*
 * Callback receiving a config set, item and new value; each may be null.
 */
package config.remote;

import androidx.annotation.Nullable;

public interface ConfigListener {

    void onConfigChanged(@Nullable String configSet, @Nullable String configItem, @Nullable String newValue);
}
