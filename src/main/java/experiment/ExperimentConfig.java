package experiment;

import androidx.annotation.Nullable;

import xmg.mobilebase.arch.config.RemoteConfig;

/**
 * Values of the app's experiments (AB keys), read from the remote config.
 */
public class ExperimentConfig {
    @Nullable
    public static String getExpValue(String key, @Nullable String defaultValue) {
        return RemoteConfig.getInstance().getRawString(key, defaultValue);
    }
}
