/*
 * Supplies locally overridden experiment values when the provider's monika debug switch is on. The
 * constructor reads the switch and, if it is enabled, replaces the no-op store with a cached
 * debugger store. getExpValue parses the JSON stored under a key as an experiment item and returns
 * its value, or null when nothing is stored or parsing yields no item.
 */
package remoteconfig.debug;

import android.text.TextUtils;

import app.config5.KeyValueStore;
import log.Logger;
import remoteconfig.GsonUtil;
import remoteconfig2.NoopKvStore;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.internal.abexp.ABExpPairs;

public class MonikaDebugger extends BaseDebugger {

    public MonikaDebugger() {
        enabled = RemoteConfig.getProvider().getDebugSwitches().monikaEnabled;
        name = "monika";
        Logger.i("RemoteConfig.MonikaDebugger","HtjBridge is monika switch is "+enabled);
        useDebugStore();
    }

    public String getExpValue(String key) {
        if (store == null || TextUtils.isEmpty(store.get(key, null))) {
            return null;
        }
        ABExpPairs.ABExpItem abExpItem = GsonUtil.fromJsonClass(store.get(key, ""), ABExpPairs.ABExpItem.class);
        if (abExpItem == null) {
            return null;
        }
        return abExpItem.value;
    }

    protected void useDebugStore() {
        if (enabled) {
            if (store instanceof NoopKvStore) {
                store = (KeyValueStore) RemoteConfig.getProvider().getCachedStore("mango-exp-ab-debugger", true).get();
            }
        }
    }
}
