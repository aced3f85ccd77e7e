package com.tencent.tinker.loader.shareutil;

import android.content.Context;

/**
 * Stand-in for Tinker's TinkerSpUtils (Tinker hot patching is not served): Tinker's own values in
 * the app's shared preferences.
 */
public class TinkerSpUtils {
    private static final String SP_NAME = "tinker_share_config";

    public static long getLong(Context context, String key, long defValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }
}
