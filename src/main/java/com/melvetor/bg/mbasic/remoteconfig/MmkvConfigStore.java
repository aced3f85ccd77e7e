/*
 * Adapts a module-scoped MMKVPreferences store to the KeyValueStore interface, so config code can
 * read and write typed values and versioned strings through one object. The constructor opens the
 * store once for the given module name, and every method then delegates to that single instance.
 * The two versioned-string calls turn the wrapper's MMKVDataWithCode result into a ConfigState
 * that carries a version, a payload and an enabled flag.
 */
package com.melvetor.bg.mbasic.remoteconfig;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mmkv.MMKVDataWithCode;

import app.config5.KeyValueStore;

import xmg.mobilebase.arch.config.base.bean.ConfigState;
import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.mmkv.MMKVPreferences;
import xmg.mobilebase.mmkv.constants.MMKVModuleSource;

/**
 * 业务的持久化模块
 */
public class MmkvConfigStore implements KeyValueStore {

    private final MMKVPreferences mmkv;

    private String moduleName;

    /**
     * useSharedPref is passed straight through to moduleWithBusiness, together with the BS module
     * source and a fixed true flag.
     */
    public MmkvConfigStore(String moduleName, boolean useSharedPref) {
        this.moduleName = moduleName;
        mmkv = MMKVCompat.moduleWithBusiness(MMKVModuleSource.BS, moduleName, useSharedPref, true);
    }

    /**
     * Maps code to version, response data to payload and the put-data state to enabled; the decode
     * path returns exactly this mapping.
     */
    private ConfigState toResultBean(MMKVDataWithCode data) {
        ConfigState state = new ConfigState();
        state.setVersion(data.getCode());
        state.setPayload(data.getResponseData());
        state.setEnabled(data.isPutDataState());
        return state;
    }

    @Override
    public ConfigState decodeStringWithCode(@NonNull String key, @Nullable String value) {
        return toResultBean(mmkv.decodeStringWithCode(key, value));
    }

    @Override
    public ConfigState encodeStringWithCode(@NonNull String key, @Nullable String value) {
        // Builds the ConfigState field by field with the same mapping as toResultBean, so both
        // versioned calls return results of one shape.
        MMKVDataWithCode resultData = mmkv.encodeStringWithCode(key, value);
        ConfigState configState = new ConfigState();
        configState.setVersion(resultData.getCode());
        configState.setPayload(resultData.getResponseData());
        configState.setEnabled(resultData.isPutDataState());
        return configState;
    }

    // ---------- key-value store ----------

    @Override
    public String remove(String key) {
        // The current value is read before deletion so the caller gets back what was removed.
        String result = mmkv.getString(key);
        mmkv.remove(key);
        return result;
    }

    @Override
    public boolean putString(String key, String value) {
        // Returns true unconditionally, as the other put methods do; no result from the wrapper is
        // consulted.
        mmkv.putString(key, value);
        return true;
    }

    @Override
    public void clear() {
        mmkv.clear();
    }

    @Override
    public String get(@NonNull String key, String defValue) {
        return mmkv.getString(key, defValue);
    }

    @Override
    public String[] getAllKeys() {
        return mmkv.getAllKeys();
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return mmkv.getBoolean(key, defValue);
    }

    @Override
    public int getInt(String key, int defValue) {
        return mmkv.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return mmkv.getLong(key, defValue);
    }

    @Override
    public boolean putBoolean(String key, boolean newValue) {
        mmkv.putBoolean(key, newValue);
        return true;
    }

    @Override
    public boolean putInt(String key, int newValue) {
        mmkv.putInt(key, newValue);
        return true;
    }

    @Override
    public boolean putLong(String key, long newValue) {
        mmkv.putLong(key, newValue);
        return true;
    }

}
