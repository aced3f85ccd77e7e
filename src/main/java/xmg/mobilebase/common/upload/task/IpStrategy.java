/*
 * Decides, for each retry count, whether that retry goes to the replacement IP host. The gap and
 * offset are read from config once, when the singleton is created, so a later config change only
 * takes effect in a new process.
 */
package xmg.mobilebase.common.upload.task;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import app.upload4.UploadConfig;
import log.Logger;

/**
 * When a retry may go to the replacement IP host, from galerie_upload.ip_strategy
 * ({"ipRetryGap": "2", "ipRetryOffset": "1"}): from retry ipRetryOffset on, every ipRetryGap-th
 * retry. With the defaults that is retries 1, 3, 5, ...
 */
public class IpStrategy {
    private static final String TAG = "Galerie.Upload.IpStrategy";
    private final int gap;
    private final int offset;

    private static class Holder {
        private static final IpStrategy INSTANCE = new IpStrategy();
    }

    @NonNull
    public static IpStrategy getInstance() {
        return Holder.INSTANCE;
    }

    private IpStrategy() {
        int g = 2;
        int o = 1;
        String config = UploadConfig.getInstance().getIpStrategyConfig();
        try {
            if (config != null) {
                JSONObject json = new JSONObject(config);
                g = Integer.parseInt(json.optString("ipRetryGap", "2"));
                o = Integer.parseInt(json.optString("ipRetryOffset", "1"));
            }
        } catch (Exception e) {
            Logger.w(TAG, "bad ip strategy config: " + config);
        }
        // A gap of zero or less falls back to 2, which keeps the modulo in shouldUseIp from
        // dividing by zero; a negative offset becomes 0.
        this.gap = g > 0 ? g : 2;
        this.offset = Math.max(o, 0);
    }

    public boolean shouldUseIp(int retryCount) {
        // Example with gap 3 and offset 2: retries 0 and 1 are below the offset, retry 2 gives 0 %
        // 3 == 0 and is true, retries 3 and 4 are false, and retry 5 is true.
        return retryCount >= offset && (retryCount - offset) % gap == 0;
    }

    public boolean isEnabled(int retryCount) {
        return shouldUseIp(retryCount);
    }
}
