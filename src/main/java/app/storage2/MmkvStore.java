/*
 * Each KvStore and Storage call goes straight to the one MMKV handle opened in the constructor,
 * with no caching or locking of its own. Only getString adds logic. The one-argument getters
 * delegate to the two-argument ones with false, 0 or 0L, and getString(key) delegates with null.
 */
package app.storage2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

import app.debug.KvStore;
import app.storage3.StorageFactory;
import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.mmkv.MMKVPreferences;
import xmg.mobilebase.mmkv.constants.MMKVModuleSource;

/**
 * A named store over one MMKV module of the BS source. multiProcess opens the module in
 * multi-process mode, so every process of the app sees the same values.
 */
public class MmkvStore implements KvStore, StorageFactory.Storage {

    @NonNull
    private final MMKVPreferences mmkv;

    public MmkvStore(@NonNull String name, boolean multiProcess) {
        // The module comes from the BS source and the given name; multiProcess is passed on
        // unchanged.
        mmkv = MMKVCompat.moduleWithBusiness(MMKVModuleSource.BS, name, multiProcess);
    }

    @Override
    public boolean getBoolean(@NonNull String key, boolean def) {
        return mmkv.getBoolean(key, def);
    }

    @Override
    public int getInt(@NonNull String key, int def) {
        return mmkv.getInt(key, def);
    }

    @Override
    public String getString(@NonNull String key, String def) {
        // MMKV answers "" for a missing key; the store answers def, as KvStore says
        return mmkv.contains(key) ? mmkv.getString(key, def) : def;
    }

    @Override
    public void putBoolean(@NonNull String key, boolean val) {
        mmkv.putBoolean(key, val);
    }

    @Override
    public void putInt(@NonNull String key, int val) {
        mmkv.putInt(key, val);
    }

    @Override
    public void putString(@NonNull String key, String val) {
        mmkv.putString(key, val);
    }

    @Override
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    @Override
    public int getInt(String key) {
        return getInt(key, 0);
    }

    @Override
    public long getLong(String key) {
        return getLong(key, 0L);
    }

    @Override
    public long getLong(@NonNull String key, long def) {
        return mmkv.getLong(key, def);
    }

    @Override
    public float getFloat(String key, float def) {
        return mmkv.getFloat(key, def);
    }

    /**
     * A missing key therefore gives null; for example, getString("a") before any putString("a",
     * ...) returns null.
     */
    @Override
    public String getString(String key) {
        return getString(key, null);
    }

    /**
     * Unlike getString there is no contains check, so a missing key gets whatever MMKV's
     * getStringSet does with def.
     */
    @Override
    public Set<String> getStringSet(String key, Set<String> def) {
        return mmkv.getStringSet(key, def);
    }

    @Override
    public void putLong(@NonNull String key, long val) {
        mmkv.putLong(key, val);
    }

    @Override
    public void putFloat(String key, float val) {
        mmkv.putFloat(key, val);
    }

    @Override
    public void putStringSet(String key, Set<String> val) {
        mmkv.putStringSet(key, val);
    }

    @Override
    public boolean contains(String key) {
        return mmkv.contains(key);
    }

    @Override
    public void remove(@NonNull String key) {
        mmkv.remove(key);
    }

    /**
     * May be null, passed on as MMKV returns it; NoOpStore returns an empty array instead.
     */
    @Override
    @Nullable
    public String[] getAllKeys() {
        return mmkv.getAllKeys();
    }

    @Override
    public void clear() {
        // Empties the whole module, not just the keys written by this instance. In multi-process
        // mode the other processes see it empty too.
        mmkv.clear();
    }
}
