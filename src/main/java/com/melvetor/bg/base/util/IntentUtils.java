package com.melvetor.bg.base.util;

import android.content.Intent;
import android.os.Bundle;

import com.melvetor.bg.mbasic.logger.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Reads intent extras without letting a bad extra (a class the app can't unparcel) throw.
 */
public class IntentUtils {
    private static final String TAG = "IntentUtils";

    public static String getStringExtra(Intent intent, String key) {
        if (intent == null) {
            return null;
        }
        try {
            return intent.getStringExtra(key);
        } catch (Throwable e) {
            Log.error(TAG, "getStringExtra %s %s", key, e.toString());
            return null;
        }
    }

    /**
     * The extra as text, whatever its type; null when absent.
     */
    public static String getString(Intent intent, String key) {
        if (intent == null) {
            return null;
        }
        try {
            Bundle extras = intent.getExtras();
            Object value = extras == null ? null : extras.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (Throwable e) {
            Log.error(TAG, "getString %s %s", key, e.toString());
            return null;
        }
    }

    public static Serializable getSerializable(Intent intent, String key) {
        if (intent == null) {
            return null;
        }
        try {
            return intent.getSerializableExtra(key);
        } catch (Throwable e) {
            Log.error(TAG, "getSerializable %s %s", key, e.toString());
            return null;
        }
    }

    public static int getIntExtra(Intent intent, String key, int defValue) {
        if (intent == null) {
            return defValue;
        }
        try {
            return intent.getIntExtra(key, defValue);
        } catch (Throwable e) {
            Log.error(TAG, "getIntExtra %s %s", key, e.toString());
            return defValue;
        }
    }

    public static byte[] getByteArrayExtra(Intent intent, String key) {
        if (intent == null) {
            return null;
        }
        try {
            return intent.getByteArrayExtra(key);
        } catch (Throwable e) {
            Log.error(TAG, "getByteArrayExtra %s %s", key, e.toString());
            return null;
        }
    }

    /**
     * Puts each value under its key with the Bundle type that fits it; other values as text.
     */
    @SuppressWarnings("unchecked")
    public static Bundle toBundle(Map<String, Object> map) {
        Bundle bundle = new Bundle();
        if (map == null) {
            return bundle;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                bundle.putString(key, null);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Map) {
                bundle.putBundle(key, toBundle((Map<String, Object>) value));
            } else if (value instanceof ArrayList) {
                bundle.putSerializable(key, (ArrayList<?>) value);
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
