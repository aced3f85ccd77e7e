package experiment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import config.ExperimentConfig;
import config.remote.ConfigListener;
import xmg.mobilebase.ai.interfaces.config.AiConfigSystem;
import xmg.mobilebase.arch.config.RemoteConfig;

/**
 * Gives the old AI SDK (xmg.mobilebase.ai) its experiment config: AB switches and config values
 * are read from the app's remote config.
 */
public class ExperimentManager {
    private static final AiConfigSystem CONFIG_SYSTEM = new AiConfigSystem() {
        @Nullable
        @Override
        public String getString(@NonNull String key, @NonNull String subKey, @Nullable String defVal) {
            return RemoteConfig.getInstance().getString(key + "." + subKey, defVal);
        }

        @Nullable
        @Override
        public String getString(@NonNull String key, @Nullable String defVal) {
            return RemoteConfig.getInstance().getString(key, defVal);
        }

        @Override
        public boolean isHitTest(@NonNull String key, boolean defVal) {
            return RemoteConfig.getInstance().getBooleanFast(key, defVal);
        }

        @Nullable
        @Override
        public String getAbTestString(@NonNull String configKey, @Nullable String defaultResult) {
            return RemoteConfig.getInstance().getRawString(configKey, defaultResult);
        }

        @Override
        public void addConfigListener(@NonNull String key, @NonNull ConfigListener listener) {
            RemoteConfig.getBooleanWithCallback(key, true, listener::onConfigChanged);
        }
    };

    private static final ExperimentConfig CONFIG = () -> CONFIG_SYSTEM;

    @NonNull
    public static ExperimentConfig getConfig() {
        return CONFIG;
    }
}
