/*
 * Returns the FeatureFlags supplied by the remote config provider, caching it in a volatile static
 * once a non-null result arrives. When the provider or its flags are missing, a fallback object is
 * returned instead; each of its methods passes the fallback itself to the matching
 * FeatureFlagDefaults static method. The fallback is never cached, so later calls ask the provider
 * again.
 */
package remoteconfig;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
     * Stays null until the provider returns flags; since the fallback is never stored here, each
     * call retries the provider until it succeeds.
     */
    private static volatile FeatureFlags controlCenter;

    /**
     * Holds no fields of its own; it only answers while no provider flags are available, and every
     * override passes this to FeatureFlagDefaults.
     */
    private static FeatureFlags defaultControlCenter = new FeatureFlags() {
        @Override
        public void init() {
            FeatureFlagDefaults.init(this);
        }

        @Override
        public void startTracking() {
            FeatureFlagDefaults.startTracking(this);
        }

        @Override
        public void startSync() {
            FeatureFlagDefaults.startSync(this);
        }

        @Override
        public String getSwitchValue(@NonNull String key) {
            return FeatureFlagDefaults.getSwitchValue(this, key);
        }

        @Override
        public boolean isSwitchOn(@Nullable String key) {
            return FeatureFlagDefaults.isSwitchOn(this, key);
        }

        @Override
        public boolean isCdnDownloadEnabled() {
            return FeatureFlagDefaults.isCdnDownloadEnabled(this);
        }

        @Override
        public String getLabel() {
            return FeatureFlagDefaults.getLabel(this);
        }

        @Override
        public boolean isTitanUpdateConfigOpen() {
            return FeatureFlagDefaults.isTitanUpdateConfigOpen(this);
        }

        @Override
        public boolean isTitanProcessExpInit() {
            return FeatureFlagDefaults.isTitanProcessExpInit(this);
        }

        @Override
        public boolean isFrequencyPersistenceEnabled() {
            return FeatureFlagDefaults.isFrequencyPersistenceEnabled(this);
        }

        @Override
        public boolean longLinkProcessInitDefault() {
            return FeatureFlagDefaults.longLinkProcessInitDefault(this);
        }

        @Override
        public boolean isMonicaAbEnabled() {
            return FeatureFlagDefaults.isMonicaAbEnabled(this);
        }

        @Override
        public boolean expProcessInitDefault() {
            return FeatureFlagDefaults.expProcessInitDefault(this);
        }

        @Override
        public boolean isMultiProcessSupported() {
            return FeatureFlagDefaults.isMultiProcessSupported(this);
        }

        @Override
        public boolean isExpValueEncrypt() {
            return FeatureFlagDefaults.isExpValueEncrypt(this);
        }

        @Override
        public boolean isSavePresetEnabled() {
            return FeatureFlagDefaults.isSavePresetEnabled(this);
        }

        @Override
        public boolean isUidCheckEnabled() {
            return FeatureFlagDefaults.isUidCheckEnabled(this);
        }

        @Override
        public boolean isMmkvErrorBottomSwitch() {
            return FeatureFlagDefaults.isMmkvErrorBottomSwitch(this);
        }

        @Override
        public boolean useHandlerThread() {
            return FeatureFlagDefaults.useHandlerThread(this);
        }

        @Override
        public boolean useProcessLock() {
            return FeatureFlagDefaults.useProcessLock(this);
        }

        @Override
        public boolean isOpenExpRelateCmt() {
            return FeatureFlagDefaults.isOpenExpRelateCmt(this);
        }

        @Override
        public boolean isOpenFixExpReportTime() {
            return FeatureFlagDefaults.isOpenFixExpReportTime(this);
        }

        @Override
        public String getReportFrequency() {
            return FeatureFlagDefaults.getReportFrequency(this);
        }

        @Override
        public String getGrayRatio() {
            return FeatureFlagDefaults.getGrayRatio(this);
        }

        @Override
        public String getReportConfigFrequency() {
            return FeatureFlagDefaults.getReportConfigFrequency(this);
        }

        @Override
        public String getReportAbFrequency() {
            return FeatureFlagDefaults.getReportAbFrequency(this);
        }

        @Override
        public String getReportExpFrequency() {
            return FeatureFlagDefaults.getReportExpFrequency(this);
        }

        @Override
        public boolean shouldDeleteTempFiles() {
            return FeatureFlagDefaults.shouldDeleteTempFiles(this);
        }

        @Override
        public boolean isProcessLockModify() {
            return FeatureFlagDefaults.isProcessLockModify(this);
        }

        @Override
        public boolean isTestConfigEnabled() {
            return FeatureFlagDefaults.isTestConfigEnabled(this);
        }

        @Override
        public boolean isTriggerRandomReport() {
            return FeatureFlagDefaults.isTriggerRandomReport(this);
        }
    };

    private ControlCenterHolder() {

    }

    /**
     * Double-checked locking: once the field is set, the outer read skips the lock, and volatile
     * makes the assigned flags visible to other threads.
     */
    public static FeatureFlags getControlCenter() {
        if (controlCenter == null) {
            synchronized (ControlCenterHolder.class) {
                if (controlCenter == null) {
                    ConfigSource configManager = RemoteConfig.getProvider();
                    // The assignment inside the condition caches a non-null result in the same
                    // step as the null test, so a null from getFeatureFlags leaves the field null.
                    if (configManager == null ||
                            (controlCenter = configManager.getFeatureFlags()) == null) {
                        // Logs the provider, possibly null, each time the fallback is returned.
                        Logger.r("RemoteConfig.ControlCenterHelper", "getControlCenter get default control rcProvider: " + configManager);
                        return defaultControlCenter;
                    }
                }
            }
        }

        return controlCenter;
    }
}
