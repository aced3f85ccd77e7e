package xmg.mobilebase.pmm.utils;

import android.os.Build;

/**
 * Device fields of the PMM common info.
 */
public class DeviceInfoUtils {

    /**
     * Brand and model, e.g. "google Pixel 7".
     */
    public static String getDevice() {
        return Build.BRAND + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
