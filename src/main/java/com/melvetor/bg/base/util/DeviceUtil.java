/*
 * Static getters for device facts: most read Build fields directly, while system properties and
 * the ROM version go through RomUtil. Device ids come from Foundation and fall back to
 * Settings.Secure. Reads that fail are logged and returned as empty strings instead of thrown. The
 * phone number is read only when READ_PHONE_STATE is granted.
 */
package com.melvetor.bg.base.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.melvetor.bg.mbasic.logger.Log;

import java.util.Arrays;
import java.util.List;

import app.config6.AppContext;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * Device facts the Flutter side and the reports ask for.
 */
public class DeviceUtil {
    private static final String TAG = "DeviceUtil";

    public static String getSystemProperty(String key) {
        // A null or empty key returns "" without asking RomUtil.
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        return RomUtil.getSystemProperty(key);
    }

    /**
     * The system's id of this device (Settings.Secure.ANDROID_ID).
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        try {
            // Uses the application context from AppContext, so no activity is needed; a null id
            // becomes "".
            String id = Settings.Secure.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Throwable e) {
            Log.error(TAG, "getDeviceId %s", e.toString());
            return "";
        }
    }

    /**
     * The app's own device id when it has one, else the system's.
     */
    public static String getDeviceIdentifier() {
        String id = null;
        try {
            // Any error from Foundation is logged and treated as having no id.
            id = Foundation.instance().appTools().deviceId();
        } catch (Throwable e) {
            Log.error(TAG, "getDeviceIdentifier %s", e.toString());
        }
        // A null or empty app id falls back to ANDROID_ID, which may itself be "".
        return TextUtils.isEmpty(id) ? getDeviceId() : id;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getBuildIncremental() {
        return Build.VERSION.INCREMENTAL;
    }

    public static String getBuildFingerprint() {
        return Build.FINGERPRINT;
    }

    public static String getRomVersion() {
        return RomUtil.getRomVersion();
    }

    public static String getPlatformVersion() {
        // For a RELEASE of "14" this gives "Android 14".
        return "Android " + Build.VERSION.RELEASE;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static List<String> getSupportedAbis() {
        // Arrays.asList gives a fixed-size view over the array, so callers can't add to or remove
        // from it.
        return Arrays.asList(Build.SUPPORTED_ABIS);
    }

    /**
     * The SIM's phone number; empty without READ_PHONE_STATE or when the SIM has none.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getPhoneNumber(Activity activity) {
        // A null activity falls back to the application context.
        Context context = activity != null ? activity : AppContext.getContext();
        // Checking the permission first returns "" without calling the telephony service; the try
        // below still catches any error that call throws.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm == null ? null : tm.getLine1Number();
            return number == null ? "" : number;
        } catch (Throwable e) {
            Log.error(TAG, "getPhoneNumber %s", e.toString());
            return "";
        }
    }
}
