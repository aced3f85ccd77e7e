/*
 * Adapts a platform SharedPreferences to the same MMKVPreferences interface so callers can switch
 * backends. Reads catch Exception; under MMKVCompat.DEBUG they rethrow it as a RuntimeException,
 * otherwise they log and return the caller's default. Each write opens its own platform editor and
 * applies it at once, so this object's apply and commit have nothing left to do. The coded
 * encode/decode calls are not backed by the platform store and return empty results, and totalSize
 * reports -1.
 */
package xmg.mobilebase.mmkv;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mmkv.MMKVDataWithCode;

import java.util.Map;
import java.util.Set;

import log.Logger;
import xmg.mobilebase.putils.NullSafeUtils;

/**
 * 代理SharedPreferenceProxy，为了SP接口和MMKV类型的模拟
 */
class SharedPreferenceProxy implements MMKVPreferences {
    private static final String TAG = "SharedPreferenceProxy";

    @NonNull
    private final SharedPreferences prefs;

    private ModuleInfo moduleInfo;

    public SharedPreferenceProxy(@NonNull SharedPreferences prefs, ModuleInfo moduleInfo) {
        this.prefs = prefs;
        this.moduleInfo = moduleInfo;
    }
    /**
     * SharedPreference不支持，返回空的MMKVDataWithCode
     * @param key key
     */
    @NonNull
    @Override
    public MMKVDataWithCode decodeStringWithCode(@NonNull String key, @Nullable String defaultValue) {
        // Key and default are ignored; the platform store is not read.
        Logger.i(TAG, "decodeStringWithCode");
        return new MMKVDataWithCode();
    }

    /**
     * SharedPreference不支持，返回空的MMKVDataWithCode
     * @param key key
     */
    @NonNull
    @Override
    public MMKVDataWithCode encodeStringWithCode(@NonNull String key, @Nullable String value) {
        Logger.i(TAG, "encodeStringWithCode");
        return new MMKVDataWithCode();
    }

    @Override
    public String[] getAllKeys() {
        Map<String , ?> data = prefs.getAll();
        // Returns null, not an empty array, when there are no entries; MMKVProxy returns an empty
        // array only when its store throws.
        if (data == null || data.isEmpty()) return null;
        String[] ret = new String[data.size()];
        // Fills the pre-sized array with the keys in the map's iteration order.
        data.keySet().toArray(ret);
        return ret;
    }

    @Override
    public boolean getBoolean(@NonNull String key, boolean defValue) {
        // Seeding ret with the default makes the non-debug catch path return the default.
        boolean ret = defValue;
        try {
            ret = prefs.getBoolean(key, defValue);
        } catch (Exception e) {
            if (MMKVCompat.DEBUG) {
                // The new exception carries only the message text, not the original as its cause;
                // every getter below follows this pattern.
                throw new RuntimeException(e.getMessage());
            } else {
                Logger.d(TAG, e.getMessage());
            }
        }
        return ret;
    }

    @Override
    public float getFloat(@NonNull String key, float defValue) {
        float ret = defValue;
        try {
            ret = prefs.getFloat(key, defValue);
        } catch (Exception e) {
            if (MMKVCompat.DEBUG) {
                throw new RuntimeException(e.getMessage());
            } else {
                Logger.d(TAG, e.getMessage());
            }
        }
        return ret;
    }

    @Override
    public int getInt(@NonNull String key, int defValue) {
        int ret = defValue;
        try {
            ret = prefs.getInt(key, defValue);
        } catch (Exception e) {
            if (MMKVCompat.DEBUG) {
                throw new RuntimeException(e.getMessage());
            } else {
                Logger.d(TAG, e.getMessage());
            }
        }
        return ret;
    }

    @Override
    public long getLong(@NonNull String key) {
        // Uses 0 as the default, matching MMKVProxy's single-argument getLong.
        long ret = 0L;
        try {
            ret = prefs.getLong(key, 0L);
        } catch (Exception e) {
            if (MMKVCompat.DEBUG) {
                throw new RuntimeException(e.getMessage());
            } else {
                Logger.d(TAG, e.getMessage());
            }
        }
        return ret;
    }

    @Override
    public long getLong(@NonNull String key, long defValue) {
        long ret = defValue;
        try {
            ret = prefs.getLong(key, defValue);
        } catch (Exception e) {
            if (MMKVCompat.DEBUG) {
                throw new RuntimeException(e.getMessage());
            } else {
                Logger.d(TAG, e.getMessage());
            }
        }
        return ret;
    }

    @NonNull
    @Override
    public String getString(@NonNull String key) {
        String ret = null;
        try {
            ret = prefs.getString(key,null);
        } catch (Exception e) {
            if (MMKVCompat.DEBUG) {
                throw new RuntimeException(e.getMessage());
            } else {
                Logger.d(TAG, e.getMessage());
            }
        }
        // Both getString forms pass their result through nullToEmpty, as MMKVProxy does, so the
        // two backends return alike.
        return NullSafeUtils.nullToEmpty(ret);
    }

    @NonNull
    @Override
    public String getString(@NonNull String key, @Nullable String defValue) {
        String ret = defValue;
        try {
            ret = prefs.getString(key,defValue);
        } catch (Exception e) {
            if (MMKVCompat.DEBUG) {
                throw new RuntimeException(e.getMessage());
            } else {
                Logger.d(TAG, e.getMessage());
            }
        }
        return NullSafeUtils.nullToEmpty(ret);
    }


    @NonNull
    @Override
    public Set<String> getStringSet(@NonNull String key, @Nullable Set<String> defValues) {
        Set<String> ret = defValues;
        try {
            ret = prefs.getStringSet(key, defValues);
        } catch (Exception e) {
            if (MMKVCompat.DEBUG) {
                throw new RuntimeException(e.getMessage());
            } else {
                Logger.d(TAG, e.getMessage());
            }
        }
        // A null stored set or a null default both go through nullToEmptySet before being
        // returned.
        return NullSafeUtils.nullToEmptySet(ret);
    }

    /**
     * Empty because every write method below applies its own editor immediately.
     */
    @Override
    public void apply() {

    }

    @Override
    public SharedPreferences.Editor clear() {
        // A fresh editor is cleared and applied asynchronously; returning this keeps chained calls
        // on the proxy.
        prefs.edit().clear().apply();
        return this;
    }

    @Override
    public boolean commit() {
        // Always true because earlier writes were already handed to apply.
        return true;
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    @Override
    public SharedPreferences.Editor edit() {
        // Returns the platform editor rather than this, so changes made through it take effect
        // only when the caller applies or commits that editor.
        return prefs.edit();
    }

    @NonNull
    @Override
    public Map<String, ?> getAll() {
        return NullSafeUtils.nullToEmptyMap(prefs.getAll());
    }


    @Override
    public SharedPreferences.Editor putBoolean(@NonNull String key, boolean value) {
        // Each put uses its own editor, so a chain of puts persists as separate apply calls rather
        // than one batch.
        prefs.edit().putBoolean(key, value).apply();
        return this;
    }

    @Override
    public SharedPreferences.Editor putFloat(@NonNull String key, float value) {
        prefs.edit().putFloat(key, value).apply();
        return this;
    }

    @Override
    public SharedPreferences.Editor putInt(@NonNull String key, int value) {
        prefs.edit().putInt(key, value).apply();
        return this;
    }

    @Override
    public SharedPreferences.Editor putLong(@NonNull String key, long value) {
        prefs.edit().putLong(key, value).apply();
        return this;
    }

    @Override
    public SharedPreferences.Editor putString(@NonNull String key, @Nullable String value) {
        prefs.edit().putString(key, value).apply();
        return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(@NonNull String key, @Nullable Set<String> values) {
        prefs.edit().putStringSet(key, values).apply();
        return this;
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Unlike MMKVProxy, listener registration is real here and is delegated to the platform
        // store.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public SharedPreferences.Editor remove(@NonNull String key) {
        prefs.edit().remove(key).apply();
        return this;
    }

    @Override
    public long totalSize() {
        // Constant -1, the same value MMKVProxy returns when its store fails, so callers can treat
        // it as size unknown.
        return -1;
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

}
