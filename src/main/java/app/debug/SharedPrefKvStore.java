package app.debug;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Backs KvStore with one SharedPreferences file named "SharedPrefDebugKv", opened in multi-process
 * mode, so every instance, whatever Context built it, shares that file. Each put or remove creates
 * its own editor and calls commit(), which writes synchronously, so the change is on disk when the
 * method returns; the boolean that commit reports is discarded. Reads delegate straight to
 * SharedPreferences with the given or fixed defaults.
 */
public class SharedPrefKvStore implements KvStore {

    private SharedPreferences mSpfObject;

    public SharedPrefKvStore(Context ctx) {
        mSpfObject = ctx.getSharedPreferences("SharedPrefDebugKv",
                Context.MODE_MULTI_PROCESS);
        mSpfObject.edit();
    }

    @Override
    public boolean getBoolean(String key, boolean def) {
        return mSpfObject.getBoolean(key, def);
    }

    @Override
    public int getInt(String key, int def) {
        return mSpfObject.getInt(key, def);
    }

    @Override
    public String getString(String key, String def) {
        return mSpfObject.getString(key, def);
    }

    @Override
    public void putBoolean(String key, boolean val) {
        mSpfObject.edit().putBoolean(key, val).commit();
    }

    @Override
    public void putInt(String key, int val) {
        mSpfObject.edit().putInt(key, val).commit();
    }

    @Override
    public void putString(String key, String val) {
        mSpfObject.edit().putString(key, val).commit();
    }

    @Override
    public boolean getBoolean(String key) {
        return mSpfObject.getBoolean(key, false);
    }

    @Override
    public int getInt(String key) {
        return mSpfObject.getInt(key, 0);
    }

    @Override
    public long getLong(String key) {
        return mSpfObject.getLong(key, 0L);
    }

    @Override
    public long getLong(String key, long def) {
        return mSpfObject.getLong(key, def);
    }

    @Override
    public float getFloat(String key, float def) {
        return mSpfObject.getFloat(key, def);
    }

    @Override
    public String getString(String key) {
        // Returns null for an absent key, unlike DebugHelper's calls, which pass "".
        return mSpfObject.getString(key, null);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> def) {
        return mSpfObject.getStringSet(key, def);
    }

    @Override
    public void putLong(String key, long val) {
        mSpfObject.edit().putLong(key, val).commit();
    }

    @Override
    public void putFloat(String key, float val) {
        mSpfObject.edit().putFloat(key, val).commit();
    }

    @Override
    public void putStringSet(String key, Set<String> val) {
        mSpfObject.edit().putStringSet(key, val).commit();
    }

    @Override
    public boolean contains(String key) {
        return mSpfObject.contains(key);
    }

    @Override
    public void remove(String key) {
        mSpfObject.edit().remove(key).commit();
    }

    @Override
    public String[] getAllKeys() {
        // Copies the current key set into a new array; an empty file gives a zero-length array.
        return mSpfObject.getAll().keySet().toArray(new String[0]);
    }
}
