/*
 * Reads battery data in three independent ways: the sticky battery-changed broadcast (level and
 * scale), a BatteryManager property query, and the design capacity through reflection on an
 * internal framework class. Each getter returns -1 on failure instead of throwing.
 * registerBatteryReceiver keeps one static receiver on the application context, dropping the
 * previous registration whenever an earlier call stored an intent. The receiver itself only logs
 * each broadcast's extras through bundleToString.
 */
package com.melvetor.bg.base.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

import com.melvetor.bg.mbasic.logger.Log;

public class BatteryUtil {
    private static Intent batteryIntent;
    private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Log.i("BatteryUtil", "intent=%s extra=%s", intent, BatteryUtil.bundleToString(intent.getExtras()));
            }
        }
    };

    /**
     * A null bundle gives "" and an empty one "{}". Extras level=50 and scale=100 give "{level=50,
     * scale=100}", in keySet order.
     */
    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        sb.append('{');
        for (String key : bundle.keySet()) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(key);
            sb.append('=');
            sb.append(bundle.get(key));
        }
        sb.append('}');
        return sb.toString();
    }

    @SuppressLint({"PrivateApi"})
    public static double getBatteryCapacity(Context context) {
        try {
            // Any reflection failure, such as a missing class or method, is caught and gives -1; a
            // non-Double result also gives -1.
            Object powerProfile = Class.forName("com.android.internal.os.PowerProfile").getConstructor(Context.class).newInstance(context);
            Object capacity = Class.forName("com.android.internal.os.PowerProfile").getMethod("getBatteryCapacity", new Class[0]).invoke(powerProfile, new Object[0]);
            return capacity instanceof Double ? ((Double) capacity).doubleValue() : -1.0d;
        } catch (Exception e) {
            Log.e("BatteryUtil", e.toString());
            return -1.0d;
        }
    }

    public static float getBatteryLevel(Context context) {
        return getLevelPercent(registerBatteryReceiver(context));
    }

    public static float getBatteryPercent(Context context) {
        try {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService("batterymanager");
            if (batteryManager == null) {
                return -1.0f;
            }
            int percent = batteryManager.getIntProperty(4);
            // Integer.MIN_VALUE and 0 are both treated as "no reading" and become -1.
            return percent == Integer.MIN_VALUE || percent == 0 ? -1.0f : percent;
        } catch (Exception e) {
            return -1.0f;
        }
    }

    public static float getLevelPercent(Intent intent) {
        if (intent == null) {
            return -1.0f;
        }
        // The multiply is done in int before the float division. Example: level 45 and scale 200
        // give 4500 / 200 = 22.5.
        return (float) (intent.getIntExtra("level", -1) * 100) / intent.getIntExtra("scale", -1);
    }

    public static Intent registerBatteryReceiver(Context context) {
        try {
            // Registering on the application context keeps the receiver from being tied to an
            // activity's lifetime. For a sticky action, registerReceiver returns the last
            // broadcast intent, so the caller gets a level without waiting for a new broadcast.
            Context appContext = context.getApplicationContext();
            Intent intent = batteryIntent;
            if (intent != null) {
                appContext.unregisterReceiver(batteryReceiver);
            }
            IntentFilter intentFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
            Intent registeredIntent = appContext.registerReceiver(batteryReceiver, intentFilter);
            batteryIntent = registeredIntent;
            return registeredIntent;
        } catch (Exception e) {
            Log.printErrorStackTrace("BatteryUtil", "getBatteryChangeIntent", e);
            return null;
        }
    }
}
