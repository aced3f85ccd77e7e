/*
 * Every getter answers its default argument, or false, 0, 0L or null where it takes none. Every
 * put and remove does nothing, so a written value is never read back.
 */
package app.storage2;

import androidx.annotation.NonNull;

import java.util.Set;

import app.debug.KvStore;
import log.Logger;

/**
 * Stands where no store could be opened: reads give the default, writes are dropped. The reason
 * is logged once, when the store is made.
 */
public class NoOpStore implements KvStore {

    private static final String TAG = "NoOpStore";

    /**
     * Each construction logs one warning with the reason; no other method logs.
     */
    public NoOpStore(@NonNull String reason) {
        Logger.w(TAG, "no store: %s", reason);
    }

    @Override
    public boolean getBoolean(String key, boolean def) {
        return def;
    }

    @Override
    public int getInt(String key, int def) {
        return def;
    }

    @Override
    public String getString(String key, String def) {
        return def;
    }

    @Override
    public void putBoolean(String key, boolean val) {
    }

    @Override
    public void putInt(String key, int val) {
    }

    @Override
    public void putString(String key, String val) {
    }

    @Override
    public boolean getBoolean(String key) {
        // These are the same fixed values MmkvStore's one-argument getters fall back to for a
        // missing key.
        return false;
    }

    @Override
    public int getInt(String key) {
        return 0;
    }

    @Override
    public long getLong(String key) {
        return 0L;
    }

    @Override
    public long getLong(String key, long def) {
        return def;
    }

    @Override
    public float getFloat(String key, float def) {
        return def;
    }

    @Override
    public String getString(String key) {
        return null;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> def) {
        return def;
    }

    @Override
    public void putLong(String key, long val) {
    }

    @Override
    public void putFloat(String key, float val) {
    }

    @Override
    public void putStringSet(String key, Set<String> val) {
    }

    @Override
    public boolean contains(String key) {
        // Always false, matching the empty getAllKeys, so no key ever looks present.
        return false;
    }

    @Override
    public void remove(String key) {
    }

    @Override
    public String[] getAllKeys() {
        // An empty array rather than null, so callers can loop over it without a null check.
        return new String[0];
    }
}
