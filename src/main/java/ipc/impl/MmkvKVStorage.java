/*
 * Stores string key-value pairs in an MMKV module named "ipc-invoker". If that module could not be
 * created, every call logs an error and falls back to the default value or to false.
 */
package ipc.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.storage.KeyValueStore;

import log.Logger;

import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.mmkv.MMKVPreferences;
import xmg.mobilebase.mmkv.constants.MMKVModuleSource;

public class MmkvKVStorage implements KeyValueStore {
    /**
     * May be null when module creation failed; each method checks it before use.
     */
    private final MMKVPreferences mmkv;

    public MmkvKVStorage() {
        this.mmkv = MMKVCompat.moduleWithBusiness(MMKVModuleSource.BS, "ipc-invoker", true);
        // Logs whether creation succeeded, since a failure only shows up later as fallback
        // results.
        Logger.info("IPC.KVStorageMMKVImpl", "create mmkv success: %b", mmkv != null);
    }

    @Override
    public String getString(@NonNull String key, @Nullable String defaultValue) {
        if (mmkv == null) {
            Logger.error("IPC.KVStorageMMKVImpl", "getString(k:%s, d-v:%s) failed", key, defaultValue);
            // Returns the caller's default so reads still work without storage.
            return defaultValue;
        }
        return mmkv.getString(key, defaultValue);
    }

    @Override
    public boolean putString(@NonNull String key, @NonNull String value) {
        if (mmkv == null) {
            Logger.error("IPC.KVStorageMMKVImpl", "putString(k:%s, v:%s) failed", key, value);
            return false;
        }
        // Returns the commit result, so the caller learns whether the write was persisted.
        return mmkv.putString(key, value).commit();
    }
}
