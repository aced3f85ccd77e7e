/*
 * Wraps the cached "exp_common_data" key-value store from RemoteConfig's provider, forwarding
 * string and long reads and writes plus clear.
 */
package app.remoteconfig;

import app.config5.KeyValueStore;

import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.foundation.function.Supplier;

/**
 * 基于 "exp_common_data" 的 kv 存储读写封装
 */
public class ExpDataStore {

    /**
     * The supplier is obtained when the instance is created, and each method calls get() on it.
     */
    private final Supplier<KeyValueStore> storeSupplier = RemoteConfig.getProvider().getCachedStore("exp_common_data", true);

    public void clear (){
        storeSupplier.get().clear();
    }


    public String getString(String key, String defaultValue){
        return storeSupplier.get().get(key, defaultValue);
    }

    public long getLong(String key, long defValue){
        return storeSupplier.get().getLong(key, defValue);
    }

    public void putLong(String key, long value){
        storeSupplier.get().putLong(key, value);
    }

    public void putString(String key, String value){
        storeSupplier.get().putString(key, value);
    }

}
