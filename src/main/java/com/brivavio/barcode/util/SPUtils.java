/*
 * getInstance builds the single instance on the first call from the application context, so an
 * Activity passed in is not retained, and later calls ignore their context argument. put writes
 * with apply: the value is visible to reads at once and reaches disk asynchronously.
 */
package com.brivavio.barcode.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the scan engine kept in the app's shared preferences ("spUtils" file).
 */
public class SPUtils {

    private static SPUtils INSTANCE;
    private final SharedPreferences sp;

    private SPUtils(Context context) {
        sp = context.getApplicationContext().getSharedPreferences("spUtils", Context.MODE_PRIVATE);
    }

    public static synchronized SPUtils getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SPUtils(context);
        }
        return INSTANCE;
    }

    public boolean contains(String key) {
        return sp.contains(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }
}
