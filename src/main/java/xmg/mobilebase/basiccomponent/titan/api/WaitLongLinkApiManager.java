/*
 * Decides per URL whether a request should wait for the long link, using one lazily created
 * instance. Two inputs are combined: an AB-test flag read at construction and read again on every
 * AB change, and a list of API paths parsed from a JSON remote config, loaded at construction and
 * reloaded when that key changes. enableWaitLongLink() returns false unless the flag is on, the
 * URL is non-empty and its path matches the list through UrlUtils.isApiMatch.
 */
package xmg.mobilebase.basiccomponent.titan.api;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.exp.ExpConfigManager;

import java.util.ArrayList;
import java.util.List;

import app.config2.AbTestListener;

import config.remote.ConfigListener;
import config.remote.ConfigManager;

import log.Logger;

import xmg.mobilebase.basiccomponent.titan.util.UrlUtils;
import xmg.mobilebase.putils.JsonUtils;

public class WaitLongLinkApiManager {
    private static final String TAG = "WaitLongLinkApiManager";

    private WaitLongLinkApiManager() {
        // The flag and list are static but are set only here and in the listeners, so they take
        // effect only after getInstance() first runs.
        enableWaitLongLinkApi = ExpConfigManager.getExpProvider().isFlowControl(ABTEST_KEY_FOR_WAITLONGLINKAPI, false);
        Logger.info(TAG, "init enableWaitLongLinkApi:%s", enableWaitLongLinkApi);

        ExpConfigManager.getExpProvider().addConfigListener(new AbTestListener() {
            @Override
            public void onABChanged() {
                enableWaitLongLinkApi = ExpConfigManager.getExpProvider().isFlowControl(ABTEST_KEY_FOR_WAITLONGLINKAPI, false);
                Logger.info(TAG, "update enableWaitLongLinkApi:%s", enableWaitLongLinkApi);
            }
        });

        updateConfig(ConfigManager.getInstance().getConfiguration(CONFIG_KEY_FOR_WAITLONGLINKAPI, ""), true);

        ConfigManager.getInstance().subscribe(CONFIG_KEY_FOR_WAITLONGLINKAPI, new ConfigListener() {
            @Override
            public void onConfigChanged(@Nullable String key, @Nullable String prevValue, @Nullable String newValue) {
                if (TextUtils.equals(CONFIG_KEY_FOR_WAITLONGLINKAPI, key))
                    updateConfig(newValue, false);
            }
        });
    }

    /**
     * An empty config keeps the current list; valid JSON such as ["/api/a","/api/b"] replaces it
     * with two entries, and a parse failure resets it to an empty list, so no path matches.
     */
    private void updateConfig(String config, boolean isInit) {
        try {
            Logger.info(TAG, "isInit:%s,updateConfig:%s", isInit, config);
            if (!TextUtils.isEmpty(config))
                enableWaitLongLinkApiList = JsonUtils.fromJsonArray(config, String.class);
        } catch (Throwable e) {
            enableWaitLongLinkApiList = new ArrayList<>();
            Logger.error(TAG, "e:%s", e.getMessage());
        }
    }

    private static boolean enableWaitLongLinkApi = false;
    private static List<String> enableWaitLongLinkApiList = new ArrayList<>();
    private static WaitLongLinkApiManager sInstance;
    private static final String ABTEST_KEY_FOR_WAITLONGLINKAPI = "ab_enable_api_wait_longLink_60800";
    private static final String CONFIG_KEY_FOR_WAITLONGLINKAPI = "titan.api_wait_longlink_config";


    public static WaitLongLinkApiManager getInstance() {
        // Double-checked creation so the constructor, which registers both listeners, runs only
        // once.
        if (sInstance == null) {
            synchronized (WaitLongLinkApiManager.class) {
                if (sInstance == null)
                    sInstance = new WaitLongLinkApiManager();
            }
        }

        return sInstance;
    }


    public boolean enableWaitLongLink(String url) {
        if (!enableWaitLongLinkApi || TextUtils.isEmpty(url))
            return false;

        String apiStr = UrlUtils.getPathFromUrl(url);
        return UrlUtils.isApiMatch(apiStr, enableWaitLongLinkApiList);
    }
}
