/*
 * Identifies the device's system build and vendor. Build detection queries getprop for up to five
 * vendor-specific keys in a fixed order, then falls back to the display string and finally the
 * manufacturer. The resulting name and version are cached in static fields on first use, so later
 * checks compare against the cache without starting processes. The brand checks instead match
 * Build.BRAND and Build.MANUFACTURER by lower-case prefix on every call, and one of them is also
 * gated by a remote flow-control switch.
 */
package com.melvetor.bg.base.util;

import android.os.Build;
import android.text.TextUtils;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RomUtil {

    /**
     * Cached detection result: a fixed upper-case label or the upper-cased manufacturer; null
     * until isRom first runs.
     */
    private static String romName;

    // Version string of the detected ROM, or "unknown" when none was found
    private static String romVersion;

    // Detects the ROM once from system properties and caches its name and version
    public static boolean isRom(String rom) {
        String name = romName;
        if (name != null) {
            return name.equals(rom);
        }
        // The first key with a non-empty value wins. romVersion is reassigned by every attempt, so
        // it ends up holding the winning value: if only the second key is set, the first attempt
        // stores null, the second stores its value and that label becomes the name.
        if (!TextUtils.isEmpty(romVersion = execGetProp("ro.miui.ui.version.name"))) {
            romName = "MIUI";
        } else if (!TextUtils.isEmpty(romVersion = execGetProp("ro.build.version.emui"))) {
            romName = "EMUI";
        } else if (!TextUtils.isEmpty(romVersion = execGetProp("ro.build.version.opporom"))) {
            romName = "OPPO";
        } else if (!TextUtils.isEmpty(romVersion = execGetProp("ro.vivo.os.version"))) {
            romName = "VIVO";
        } else if (!TextUtils.isEmpty(romVersion = execGetProp("ro.smartisan.version"))) {
            romName = "SMARTISAN";
        } else if ((romVersion = Build.DISPLAY).toUpperCase().contains("FLYME")) {
            romName = "FLYME";
        } else {
            // With no match, the upper-cased manufacturer becomes the name, so isRom can also
            // match a manufacturer name.
            romVersion = "unknown";
            romName = Build.MANUFACTURER.toUpperCase();
        }
        // Exact, case-sensitive comparison against the cached label.
        return romName.equals(rom);
    }

    /**
     * Returns the first output line of the getprop command; an IOException or empty output gives
     * null.
     */
    private static String execGetProp(String name) {
        BufferedReader reader = null;
        try {
            Process process = Runtime.getRuntime().exec("getprop " + name);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            return reader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w("romOsUtil", e.getMessage());
                }
            }
        }
    }

    /**
     * Runs detection with an empty name only to fill the cache; the match result is discarded.
     */
    public static String getRomVersion() {
        if (romVersion == null) {
            isRom("");
        }
        return romVersion;
    }

    /**
     * Calls the static get(String) of a non-public platform class by reflection, so the receiver
     * argument is ignored; any failure returns an empty string.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            return (String) cls.getDeclaredMethod("get", String.class).invoke(cls, key);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isEmui() {
        // True if either the cached build label or the brand check matches.
        return isRom("EMUI") || isHuawei();
    }

    /**
     * Brand prefix first, then manufacturer prefix; an empty brand returns false without checking
     * the manufacturer. The other brand checks repeat this shape, except isJingdong.
     */
    public static boolean isHonor() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return false;
        }
        if (!brand.toLowerCase().startsWith("honor")) {
            String manufacturer = Build.MANUFACTURER;
            return !TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().startsWith("honor");
        }
        return true;
    }

    public static boolean isHuawei() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return false;
        }
        if (!brand.toLowerCase().startsWith("huawei")) {
            String manufacturer = Build.MANUFACTURER;
            return !TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().startsWith("huawei");
        }
        return true;
    }

    public static boolean isIdata() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return false;
        }
        if (!brand.toLowerCase().startsWith("idata")) {
            String manufacturer = Build.MANUFACTURER;
            return !TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().startsWith("idata");
        }
        return true;
    }

    public static boolean isIdataK1() {
        // Adds an exact, case-sensitive model match to the brand check.
        return isIdata() && "K1".equals(Build.MODEL);
    }

    public static boolean isIdataK3S() {
        return isIdata() && "K3S".equals(Build.MODEL);
    }

    /**
     * Returns false while the remote switch is off, its default. Unlike the other brand checks, an
     * empty brand still falls through to the manufacturer test.
     */
    public static boolean isJingdong() {
        if (!ModuleApi.get(RemoteConfigApi.class).isFlowControl("scanXchengJingdongDevice", false)) {
            return false;
        }
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand) || !brand.toLowerCase().startsWith("jingdong")) {
            String manufacturer = Build.MANUFACTURER;
            return !TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().startsWith("jingdong");
        }
        return true;
    }

    public static boolean isMiui() {
        return isRom("MIUI") || isXiaomi();
    }

    public static boolean isNewland() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return false;
        }
        if (!brand.toLowerCase().startsWith("newland")) {
            String manufacturer = Build.MANUFACTURER;
            return !TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().startsWith("newland");
        }
        return true;
    }

    public static boolean isOppo() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return false;
        }
        if (!brand.toLowerCase().startsWith("oppo")) {
            String manufacturer = Build.MANUFACTURER;
            return !TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().startsWith("oppo");
        }
        return true;
    }

    public static boolean isOppoRom() {
        // Compares only the cached build label, not brand or manufacturer.
        return isRom("OPPO");
    }

    public static boolean isBrivavio() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return false;
        }
        if (!brand.toLowerCase().startsWith("brivavio")) {
            String manufacturer = Build.MANUFACTURER;
            return !TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().startsWith("brivavio");
        }
        return true;
    }

    public static boolean isSunmi() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return false;
        }
        if (!brand.toLowerCase().startsWith("sunmi")) {
            String manufacturer = Build.MANUFACTURER;
            return !TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().startsWith("sunmi");
        }
        return true;
    }

    public static boolean isTp60() {
        // Exact model match with no brand check.
        return "TP60".equals(Build.MODEL);
    }

    public static boolean isUrovo() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return false;
        }
        if (!brand.toLowerCase().startsWith("urovo")) {
            String manufacturer = Build.MANUFACTURER;
            return !TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().startsWith("urovo");
        }
        return true;
    }

    public static boolean isVivo() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return false;
        }
        if (!brand.toLowerCase().startsWith("vivo")) {
            String manufacturer = Build.MANUFACTURER;
            return !TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().startsWith("vivo");
        }
        return true;
    }

    public static boolean isVivoRom() {
        return isRom("VIVO");
    }

    public static boolean isXiaomi() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return false;
        }
        if (!brand.toLowerCase().startsWith("xiaomi")) {
            String manufacturer = Build.MANUFACTURER;
            return !TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().startsWith("xiaomi");
        }
        return true;
    }

    public static boolean isZebra() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return false;
        }
        if (!brand.toLowerCase().startsWith("zebra")) {
            String manufacturer = Build.MANUFACTURER;
            return !TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().startsWith("zebra");
        }
        return true;
    }
}
