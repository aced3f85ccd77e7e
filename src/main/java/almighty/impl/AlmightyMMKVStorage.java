/*
 * Serves ConfigProvider string reads and writes from a single MMKV instance supplied at
 * construction.
 */
package almighty.impl;

import androidx.annotation.NonNull;

import com.tencent.mmkv.MMKV;

import app.config4.ConfigProvider;

import log.Logger;

/**
 * 基于 MMKV 的存储实现
 */
public class AlmightyMMKVStorage extends ConfigProvider {

    private static final String TAG = "Almighty.AlmightyMMKVStorage";

    @NonNull
    private final MMKV mmkv;

    public AlmightyMMKVStorage(@NonNull MMKV mmkv) {
        this.mmkv = mmkv;
    }

    @Override
    public String getString(String key, String defValue) {
        MMKV storage = mmkv;
        // The field is final and annotated non-null, but a null passed in anyway makes reads fall
        // back to defValue and writes return false.
        if (storage == null) {
            Logger.warn(TAG, "getString, mmkv is null");
            return defValue;
        }

        return storage.getString(key, defValue);
    }

    @Override
    public boolean putString(String key, String value) {
        MMKV storage = mmkv;
        if (storage == null) {
            Logger.warn(TAG, "putString, mmkv is null");
            return false;
        }

        // The reported success is the result of commit() on the editor that putString returns.
        return storage.putString(key, value).commit();
    }
}
