package app.keepalive;

import android.os.Build;
import android.text.TextUtils;

import com.melvetor.bg.base.util.RomUtil;

/**
 * Device facts for the keep-alive guides.
 */
public final class CompatUtil {

    private CompatUtil() {
    }

    /**
     * The product name of the build (Build.PRODUCT), which some vendors use in place of the model;
     * never null.
     */
    public static String getProductModel() {
        String product = Build.PRODUCT;
        return product == null ? "" : product;
    }

    /**
     * True on devices that run the OPPO system under another brand (realme, OnePlus): they report
     * an oplus ROM version, or one of those makers.
     */
    public static boolean isCompatibleDevice() {
        if (!TextUtils.isEmpty(RomUtil.getSystemProperty("ro.build.version.oplusrom"))) {
            return true;
        }
        String manufacturer = Build.MANUFACTURER;
        return manufacturer != null
                && ("realme".equalsIgnoreCase(manufacturer) || "oneplus".equalsIgnoreCase(manufacturer));
    }
}
