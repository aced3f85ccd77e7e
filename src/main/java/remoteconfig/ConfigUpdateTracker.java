/*
 * Keeps config update state: a persisted up-to-date flag in the cached key-value store named
 * data_update_status, and an in-memory check result. The single instance is created lazily with
 * double-checked locking on the volatile field.
 */
package remoteconfig;

import java.util.concurrent.atomic.AtomicBoolean;

import app.config5.KeyValueStore;
import xmg.mobilebase.arch.config.ConfigUpdateStatus;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.foundation.function.Supplier;

public class ConfigUpdateTracker {
    private static final String DATA_UPDATE_KV_STORE_NAME = "data_update_status";
    private static final String IS_CONFIG_UP_TO_DATE = "is_config_up_to_date";
    private static final AtomicBoolean updateLock = new AtomicBoolean(false);
    private static final AtomicBoolean statusLock = new AtomicBoolean(false);
    private Supplier<KeyValueStore> dataUpdateStatus;
    private ConfigUpdateStatus updateStatus = ConfigUpdateStatus.UNKNOWN;
    private static volatile ConfigUpdateTracker sInstance = null;

    ConfigUpdateTracker() {
        dataUpdateStatus = RemoteConfig.getProvider().getCachedStore(
                DATA_UPDATE_KV_STORE_NAME, true);
    }

    public static ConfigUpdateTracker getInstance() {
        if (sInstance == null) {
            synchronized (ConfigUpdateTracker.class) {
                if (sInstance == null)
                    sInstance = new ConfigUpdateTracker();
            }
        }
        return sInstance;
    }

    /**
     * Writes are serialized on the updateLock monitor, and the store is obtained from the supplier
     * on each call.
     */
    public void setConfigUpToDate(boolean upToDate) {
        synchronized (updateLock) {
            dataUpdateStatus.get().putBoolean(IS_CONFIG_UP_TO_DATE, upToDate);
        }
    }

    public void setUpdateStatus(boolean updated) {
        // The status stays UNKNOWN until the first call; true maps to CHECKED_UPDATED and false to
        // CHECKED_NOT_UPDATED.
        updateStatus = updated ? ConfigUpdateStatus.CHECKED_UPDATED : ConfigUpdateStatus.CHECKED_NOT_UPDATED;
    }
}
