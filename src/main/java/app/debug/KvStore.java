/*
 * Defines a typed key-value store for booleans, ints, longs, floats, strings and string sets. Each
 * getter takes a fallback default, and the one-argument getters use false, 0 or null. Writers,
 * removal, key lookup and a snapshot of all keys complete the contract.
 */
package app.debug;

import java.util.Set;

public interface KvStore {

    boolean getBoolean(String key, boolean def);

    int getInt(String key, int def);

    String getString(String key, String def);

    void putBoolean(String key, boolean val);

    void putInt(String key, int val);
    void putString(String key, String val);

    /** The one-argument getters read the key with false / 0 / null as the default. */
    boolean getBoolean(String key);

    int getInt(String key);

    long getLong(String key);

    long getLong(String key, long def);

    float getFloat(String key, float def);

    String getString(String key);

    Set<String> getStringSet(String key, Set<String> def);

    void putLong(String key, long val);

    void putFloat(String key, float val);

    void putStringSet(String key, Set<String> val);

    boolean contains(String key);

    void remove(String key);

    String[] getAllKeys();
}
