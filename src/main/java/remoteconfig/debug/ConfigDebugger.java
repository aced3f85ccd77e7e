/*
 * Looks up locally overridden remote config values when the provider's config debug switch is on.
 * The constructor reads the switch and, if it is enabled, swaps the no-op store for a cached
 * debugger store. getConfigValue returns null while the switch is off and otherwise asks
 * findCurrentValue.
 */
package remoteconfig.debug;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.config5.KeyValueStore;
import log.Logger;
import remoteconfig.GsonUtil;
import remoteconfig2.NoopKvStore;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.base.bean.FullValue;

public class ConfigDebugger extends BaseDebugger {

    public ConfigDebugger() {
        enabled = RemoteConfig.getProvider().getDebugSwitches().configEnabled;
        name = "config";
        Logger.i("RemoteConfig.ConfigDebugger","HtjBridge config switch is "+enabled);
        useDebugStore();
    }

    /**
     * Each key holds a JSON list of FullValue entries, and the first non-null entry whose
     * app-version limit matches and whose current value is non-empty wins. For example, with the
     * entries [limit not met, met with "", met with "x"] the result is "x". An empty key, no
     * stored JSON, an empty list or no match all give null.
     */
    @Nullable
    private String findCurrentValue(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        String json = store.get(key, null);

        if (TextUtils.isEmpty(json)) {
            return null;
        }

        List<FullValue> fullValues = (List<FullValue>) GsonUtil.fromJsonType(json, new TypeToken<List<FullValue>>() {
        }.getType());

        if (fullValues != null && fullValues.size() > 0) {
            for (FullValue fullValue : fullValues) {
                if (fullValue == null) {
                    continue;
                }

                boolean match = fullValue.meetAppVerLimit();

                if (match) {
                    String content = fullValue.getCurVal();

                    if (!TextUtils.isEmpty(content)) {
                        return content;
                    }
                }
            }
        }

        return null;
    }

    protected void useDebugStore() {
        if (enabled) {
            if (store instanceof NoopKvStore) {
                store = (KeyValueStore) RemoteConfig.getProvider().getCachedStore("mango-config-debugger", true).get();
            }
        }
    }

    @Nullable
    public String getConfigValue(String key) {
        if (!enabled) {
            return null;
        }

        return findCurrentValue(key);
    }
}
