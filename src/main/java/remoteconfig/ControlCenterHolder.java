package remoteconfig;

import app.config5.ConfigSource;
import app.config5.FeatureFlagDefaults;
import app.config5.FeatureFlags;
import log.Logger;
import xmg.mobilebase.arch.config.RemoteConfig;

/**
 * 远程配置控制中心获取工具
 *
 */
public class ControlCenterHolder {
    /**
     * volatile is required for the double-checked locking below, so other threads never see a
     * partly published reference.
     */
    private static volatile FeatureFlags controlCenter;

    /**
     * Fallback returned when no provider or no feature flags are available. Every method delegates
     * to FeatureFlagDefaults with this instance.
     */
    private static FeatureFlags defaultControlCenter = new FeatureFlags() {
        @Override
        public boolean isReadable() {
            return FeatureFlagDefaults.isReadable(this);
        }

        @Override
        public boolean isFirstLaunch() {
            return FeatureFlagDefaults.isFirstLaunch(this);
        }

        @Override
        public boolean isSilent() {
            return FeatureFlagDefaults.isSilent(this);
        }

        @Override
        public boolean isAllowed() {
            return FeatureFlagDefaults.isAllowed(this);
        }

        @Override
        public boolean isBlocked() {
            return FeatureFlagDefaults.isBlocked(this);
        }

        @Override
        public boolean isEnabled() {
            return FeatureFlagDefaults.isEnabled(this);
        }

        @Override
        public boolean isActive() {
            return FeatureFlagDefaults.isActive(this);
        }

        @Override
        public boolean isForced() {
            return FeatureFlagDefaults.isForced(this);
        }

        @Override
        public boolean isFallback() {
            return FeatureFlagDefaults.isFallback(this);
        }

        @Override
        public boolean isWarm() {
            return FeatureFlagDefaults.isWarm(this);
        }

        @Override
        public boolean isEnabledByDefault() {
            return FeatureFlagDefaults.isEnabledByDefault(this);
        }

        @Override
        public boolean isLimited() {
            return FeatureFlagDefaults.isLimited(this);
        }

        @Override
        public boolean isOffline() {
            return FeatureFlagDefaults.isOffline(this);
        }

        @Override
        public boolean isNetworkOk() {
            return FeatureFlagDefaults.isNetworkOk(this);
        }

        @Override
        public boolean isWifi() {
            return FeatureFlagDefaults.isWifi(this);
        }

        @Override
        public boolean isStale() {
            return FeatureFlagDefaults.isStale(this);
        }

        @Override
        public boolean isCanary() {
            return FeatureFlagDefaults.isCanary(this);
        }

        @Override
        public void flush() {
            FeatureFlagDefaults.flush(this);
        }

        @Override
        public boolean containsKey(String key) {
            return FeatureFlagDefaults.containsKey(this, key);
        }

        @Override
        public void reset() {
            FeatureFlagDefaults.reset(this);
        }

        @Override
        public void clearCache() {
            FeatureFlagDefaults.clearCache(this);
        }

        @Override
        public String getValue(String key) {
           return FeatureFlagDefaults.getValue(this, key);
        }

        @Override
        public String getType() {
            return FeatureFlagDefaults.getType(this);
        }

        @Override
        public String getVersion() {
            return FeatureFlagDefaults.getVersion(this);
        }

        @Override
        public String getMode() {
            return FeatureFlagDefaults.getMode(this);
        }

        @Override
        public String getStatus() {
            return FeatureFlagDefaults.getStatus(this);
        }

        @Override
        public String getErrorCode() {
            return FeatureFlagDefaults.getErrorCode(this);
        }

        @Override
        public String getLabel() {
            return FeatureFlagDefaults.getLabel(this);
        }
    };

    private ControlCenterHolder() {

    }

    /**
     * Lazily fetches the provider's feature flags, falling back to the default instance.
     */
    public static FeatureFlags getControlCenter() {
        // The unsynchronized check avoids taking the class lock once controlCenter has been set.
        if (controlCenter == null) {
            synchronized (ControlCenterHolder.class) {
                if (controlCenter == null) {
                    ConfigSource configManager = RemoteConfig.getProvider();
                    // The assignment happens inside the condition. When the provider returns null
                    // flags, controlCenter stays null, so the next call tries again instead of
                    // caching the fallback.
                    if (configManager == null ||
                            (controlCenter = configManager.getFeatureFlags()) == null) {
                        Logger.r("RemoteConfig.ControlCenterHelper", "getControlCenter get default control rcProvider: " + configManager);
                        // The fallback is returned without being stored in controlCenter.
                        return defaultControlCenter;
                    }
                }
            }
        }

        return controlCenter;
    }
}
