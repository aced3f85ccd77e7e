package remoteconfig.debug;

import android.text.TextUtils;

import app.config5.KeyValueStore;
import log.Logger;
import remoteconfig.GsonUtil;
import remoteconfig2.NoopKvStore;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.internal.ab.AbConfig;

public class AbDebugger extends BaseDebugger {

    public AbDebugger() {
        enabled = RemoteConfig.getProvider().getDebugSwitches().abEnabled;
        name = "ab";
        Logger.i("RemoteConfig.AbDebugger","HtjBridge ab switch is "+enabled);
        useDebugStore();
    }

    /**
     * Replaces the store only while it is still the no-op default, so a store already opened is
     * kept.
     */
    protected void useDebugStore() {
        if (enabled) {
            if (store instanceof NoopKvStore) {
                store = (KeyValueStore) RemoteConfig.getProvider().getKvStoreSupplier("mango-ab-debugger", true).get();
            }
        }
    }

    public Boolean getAbValue(String key) {
        // Null means no debug override exists for the key.
        if (store == null || TextUtils.isEmpty(store.get(key, null))) {
            return null;
        }
        AbConfig abConfig = GsonUtil.fromJsonClass(store.get(key, ""), AbConfig.class);
        // An entry with a non-empty reason yields null rather than its value.
        if (abConfig != null && TextUtils.isEmpty(abConfig.reason)) {
            return abConfig.value;
        }
        return null;
    }
}
