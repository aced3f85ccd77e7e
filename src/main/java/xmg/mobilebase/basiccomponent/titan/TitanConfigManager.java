/*
 * Holds the IPC buffer threshold read from the remote config key "titan.ipcbuffer", with -1 as the
 * fallback. The first call to getIPCBufferThresholdValue loads the value and registers a change
 * listener. Every later call returns the cached THRESHOLD, which that listener overwrites.
 */
package xmg.mobilebase.basiccomponent.titan;

import android.text.TextUtils;

import xmg.mobilebase.putils.NumberUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import config.remote.ConfigManager;

import log.Logger;

public class TitanConfigManager {
    public static final String TAG = "TitanConfigManager";
    private static final AtomicBoolean isIPCBufferConfigInit = new AtomicBoolean(false);
    public static long THRESHOLD = -1;

    public static long getIPCBufferThresholdValue() {
        // compareAndSet lets only the first caller load and subscribe, so at most one listener is
        // registered.
        if (isIPCBufferConfigInit.compareAndSet(false, true)) {
            // 我们端上写的默认值
            String MIN_VALUE = "-1";
            String result = ConfigManager.getInstance().getConfiguration("titan.ipcbuffer", MIN_VALUE);
            Logger.info(TAG, "init ipc buffer config:" + result);
            THRESHOLD = NumberUtils.parseLong(result, -1);

            ConfigManager.getInstance().subscribe("titan.ipcbuffer", (key, oldValue, newValue) -> {
                if (!TextUtils.equals(oldValue, newValue)) {
                    // An unparsable new value keeps the current threshold. For example, with
                    // THRESHOLD at 4096 and a new value of "abc", it stays 4096.
                    long value = NumberUtils.parseLong(newValue, THRESHOLD);
                    Logger.infoFormat(TAG, "update ipc buffer config:%d",
                            THRESHOLD = value);
                }
            });

        }

        return THRESHOLD;
    }
}
