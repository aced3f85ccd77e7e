package app.debug;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefKvStore implements KvStore {

    private SharedPreferences mSpfObject;

    public SharedPrefKvStore(Context ctx) {
        // MODE_MULTI_PROCESS makes other processes of the app reload this file when they open it.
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
        // commit writes synchronously, so values reach disk before setEnvType schedules the
        // restart.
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
}
