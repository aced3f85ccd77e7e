/*
 * Reads A/B values from a debug key-value store when the provider's ab debug switch is on. An
 * entry is JSON that is parsed into an ABItem, and its value is returned only when it has no
 * reason set.
 */
package remoteconfig.debug;

import android.text.TextUtils;

import app.config5.KeyValueStore;
import log.Logger;
import remoteconfig.GsonUtil;
import remoteconfig2.NoopKvStore;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.bridge.Constants;

public class AbDebugger extends BaseDebugger {

    public AbDebugger() {
        enabled = RemoteConfig.getProvider().getDebugSwitches().abEnabled;
        name = "ab";
        Logger.i("RemoteConfig.AbDebugger","HtjBridge ab switch is "+enabled);
        useDebugStore();
    }

    protected void useDebugStore() {
        if (enabled) {
            // Only the no-op placeholder store is replaced with the cached debug store, so a store
            // that is already set is kept.
            if (store instanceof NoopKvStore) {
                store = (KeyValueStore) RemoteConfig.getProvider().getCachedStore("mango-ab-debugger", true).get();
            }
        }
    }

    public Boolean getAbValue(String key) {
        // A missing store or an empty entry gives null, meaning no debug value, rather than false.
        if (store == null || TextUtils.isEmpty(store.get(key, null))) {
            return null;
        }
        Constants.ABItem abConfig = GsonUtil.fromJsonClass(store.get(key, ""), Constants.ABItem.class);
        // An item that failed to parse, or one with a non-empty reason, gives null as well.
        if (abConfig != null && TextUtils.isEmpty(abConfig.reason)) {
            return abConfig.value;
        }
        return null;
    }
}
