/*
 * Implements MMKVPreferences as a store that keeps nothing: getters ignore any writes, most
 * returning zero, false or empty, while the two getters that take a string or string-set default
 * pass that default through NullSafeUtils. Every editor method discards its input, and edit()
 * hands back this same object, so chained put calls land on these no-op methods. The string codec
 * calls go to MMKVCodecHelper with this instance as the store.
 */
package xmg.mobilebase.mmkv;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mmkv.MMKVDataWithCode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import xmg.mobilebase.putils.NullSafeUtils;

class NoOpSharedPreferences implements MMKVPreferences {
    @NonNull
    @Override
    public Map<String, ?> getAll() {
        // getAll throws only when the DEBUG flag is set; otherwise each call builds a new empty
        // map.
        if (MMKVCompat.DEBUG) {
            throw new UnsupportedOperationException("getAll Not implement in MMKV");
        } else {
            return new HashMap<>();
        }
    }

    @NonNull
    @Override
    public String getString(String key, @Nullable String defValue) {
        // Unlike the numeric getters, this uses the caller's default, passed through NullSafeUtils
        // instead of returned directly.
        return NullSafeUtils.nullToEmpty(defValue);
    }

    @Override
    public long getLong(String key) {
        return 0;
    }

    @NonNull
    @Override
    public String getString(String key) {
        return "";
    }

    @NonNull
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        return NullSafeUtils.nullToEmptySet(defValues);
    }

    @Override
    public int getInt(String key, int defValue) {
        // The default is ignored here and in the long, float and boolean getters: getInt("a", 5)
        // returns 0, not 5.
        return 0;
    }

    @Override
    public long getLong(String key, long defValue) {
        return 0;
    }

    @Override
    public float getFloat(String key, float defValue) {
        return 0;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return false;
    }

    @Override
    public boolean contains(String key) {
        return false;
    }

    @Override
    public Editor edit() {
        // The instance serves as its own Editor, so there is no pending-change state between put
        // calls and commit.
        return this;
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {

    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {

    }

    @Override
    public Editor putString(String key, @Nullable String value) {
        return this;
    }

    @Override
    public Editor putStringSet(String key, @Nullable Set<String> values) {
        return this;
    }

    @Override
    public Editor putInt(String key, int value) {
        return this;
    }

    @Override
    public Editor putLong(String key, long value) {
        return this;
    }

    @Override
    public Editor putFloat(String key, float value) {
        return this;
    }

    @Override
    public Editor putBoolean(String key, boolean value) {
        return this;
    }

    @Override
    public Editor remove(@NonNull String key) {
        return this;
    }

    @Override
    public Editor clear() {
        return this;
    }

    @Override
    public boolean commit() {
        // False reports that nothing was written; apply has no result to report.
        return false;
    }

    @Override
    public void apply() {

    }

    @Override
    public long totalSize() {
        // Returns -1 instead of a byte count because nothing is stored.
        return -1;
    }

    @Override
    public String[] getAllKeys() {
        return new String[0];
    }

    @NonNull
    @Override
    public MMKVDataWithCode decodeStringWithCode(@NonNull String key, @Nullable String newValueCipher) {
        // Passes this instance to the helper as the store to work on.
        return MMKVCodecHelper.decodeStringWithCode(this, key, newValueCipher);
    }

    @NonNull
    @Override
    public MMKVDataWithCode encodeStringWithCode(@NonNull String key, @Nullable String value) {
        return MMKVCodecHelper.encodeStringWithCode(this, key, value);
    }
}
