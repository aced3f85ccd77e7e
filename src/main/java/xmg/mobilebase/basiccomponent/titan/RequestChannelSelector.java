/*
 * Decides whether a request URL may use the multicast long-link channel by matching its path
 * against a list of API paths taken from remote config. The single instance loads that list when
 * it is built, using a built-in default if the config has no value. It then replaces the list each
 * time the config key changes. enableUseMulticastLink always reads whichever list is current at
 * the moment of the call.
 */
package xmg.mobilebase.basiccomponent.titan;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import config.remote.ConfigListener;
import config.remote.ConfigManager;

import log.Logger;

import xmg.mobilebase.basiccomponent.titan.util.UrlUtils;
import xmg.mobilebase.putils.JsonUtils;

/**
 * @Description 长链服务请求通道选择器
 */
public class RequestChannelSelector {

    private static final String TAG = "RequestChannelSelector";

    private static final String CONFIG_KEY = "titan.request_channel_longlink_config";

    /**
     * Replaced as a whole on each successful parse and never changed in place. A null, empty or
     * unparsable config value leaves the previous list in effect.
     */
    private List<String> enableMulticastLinkApis = new ArrayList<>();

    private static RequestChannelSelector sInstance;

    @NonNull
    public static synchronized RequestChannelSelector getInstance() {
        if (sInstance == null) {
            synchronized (RequestChannelSelector.class) {
                if (sInstance == null) {
                    sInstance = new RequestChannelSelector();
                }
            }
        }
        return sInstance;
    }

    private RequestChannelSelector() {
        // 默认的长链API
        String defaultConfigValue = "[\"/api/herb/live/heartbeat\"]";
        // The current value is loaded before subscribing, so the list is filled even if no change
        // event ever arrives.
        updateConfig(ConfigManager.getInstance().getConfiguration(CONFIG_KEY, defaultConfigValue), true);
        ConfigManager.getInstance().subscribe(CONFIG_KEY, new ConfigListener() {
            @Override
            public void onConfigChanged(@Nullable String key, @Nullable String oldValue, @Nullable String newValue) {
                // The key is checked because the listener receives the key with each change, and
                // only this key may rewrite the list.
                if (TextUtils.equals(CONFIG_KEY, key)) {
                    updateConfig(newValue, false);
                }
            }
        });
    }

    private void updateConfig(@Nullable String configValue, boolean isInit) {
        try {
            // isInit only tells the startup load apart from later updates in the log.
            Logger.infoFormat(TAG, "updateConfig:isInit:%s json:%s", isInit, configValue);
            if (!TextUtils.isEmpty(configValue)) {
                enableMulticastLinkApis = JsonUtils.fromJsonArray(configValue, String.class);
            }
        } catch (Throwable tr) {
            Logger.errorFormat(TAG, "parseError:%s", tr.getMessage());
        }
    }

    /**
     * 是否可以使用多播请求通道，通过API/path匹配
     */
    public boolean enableUseMulticastLink(@Nullable String url) {
        boolean pathMatch = false;
        try {
            // A null or empty url returns false without parsing. An exception while extracting or
            // matching the path is logged and also gives false.
            if (!TextUtils.isEmpty(url)) {
                String path = UrlUtils.getPathFromUrl(url);
                pathMatch = UrlUtils.isApiMatch(path, enableMulticastLinkApis);
            }
        } catch (Throwable tr) {
            Logger.errorFormat(TAG, "enableUseMulticastLink:%s", tr.getMessage());
        }
        if (pathMatch) {
            Logger.infoFormat(TAG, "use multicastLongLink:%s", url);
        }
        return pathMatch;
    }
}
