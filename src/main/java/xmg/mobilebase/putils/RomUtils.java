/*
 * Identifies the device's vendor ROM from system properties and build fields and caches the answer
 * in static fields. isRom runs the detection once, stores romName and romVersion, and answers
 * later calls from that cache; getRomName, getRomVersion and several isX checks reach it through
 * isRom. Other checks read a property or Build.MANUFACTURER directly on every call, and
 * isHarmonyOs caches a reflective lookup in its own field.
 */
package xmg.mobilebase.putils;

import android.os.Build;
import android.os.XmgSystemProperties;
import android.text.TextUtils;

import log.Logger;

public class RomUtils {

    /**
     * Set together with romVersion by the first isRom call; null means detection has not run yet.
     */
    private static String romName;
    private static String romVersion;
    /**
     * Null until isHarmonyOs first runs, then true or false for the rest of the process.
     */
    private static Boolean harmonyCache;

    /**
     * check whether the rom name equals name
     */
    public static boolean isRom(String name) {

        //get rom name
        String name_ = romName;

        //judge
        if (name_ != null) {
            // After the first detection every call is a plain comparison against the cached name.
            return name_.equals(name);
        }

        // parse rom attrs.
        SystemPropertyReader r = SystemPropertyReader.getInstance();

        //version
        String version = r.get(Constant.KEY_VERSION_OPPO);

        //oppo
        if (!TextUtils.isEmpty(version)) {
            name_ = Constant.ROM_OPPO;
        }
        //oppo
        else if (!TextUtils.isEmpty(version = r.get(Constant.KEY_VERSION_REAL_ME))) {
            // The realme property also maps to OPPO, so isRom("REALME") is true only through the
            // manufacturer fallback.
            name_ = Constant.ROM_OPPO;
        }
        //vivo
        else if (!TextUtils.isEmpty(version = r.get(Constant.KEY_VERSION_VIVO))) {
            name_ = Constant.ROM_VIVO;
        }
        //emui
        else if (!TextUtils.isEmpty(version = r.get(Constant.KEY_VERSION_EMUI))) {
            name_ = Constant.ROM_EMUI;
        }
        //miui
        else if (!TextUtils.isEmpty(version = r.get(Constant.KEY_VERSION_MIUI))) {
            name_ = Constant.ROM_MIUI;
        }
        //smartisan
        else if (!TextUtils.isEmpty(version = r.get(Constant.KEY_VERSION_SMARTISAN))) {
            name_ = Constant.ROM_SMARTISAN;
        }
        //flyme
        else if (!TextUtils.isEmpty(version = Build.DISPLAY) && version.toUpperCase().contains(Constant.ROM_FLYME)) {
            // Build.DISPLAY is stored in version even when it does not contain FLYME, so in the
            // fallback branch the recorded version is that display string.
            name_ = Constant.ROM_FLYME;
        }
        //other
        else {
            // The fallback is the uppercased manufacturer, or "" when it is null; a manufacturer
            // of "xyz" is recorded as "XYZ".
            name_ = NullSafeUtils.nullToEmpty(Build.MANUFACTURER).toUpperCase();
        }

        //record
        romName = name_;
        romVersion = version;

        return android.text.TextUtils.equals(name_, name);
    }

    /**
     * get romName
     */
    public static String getRomName() {
        //judge
        if (romName == null) {
            // The empty argument only triggers detection, and its boolean result is discarded.
            isRom("");
        }
        return romName;
    }

    public static String getOriginOsVersion() {
        String originOsVersion = XmgSystemProperties.get("ro.vivo.os.build.display.id", "");
        if (TextUtils.isEmpty(originOsVersion)) {
            return "";
        }
        if (!originOsVersion.startsWith("OriginOS")) {
            return "";
        }
        // Strips the prefix and trims, so "OriginOS 3.0" gives "3.0"; any other value gives "".
        return originOsVersion.substring("OriginOS".length()).trim();
    }

    /**
     * get romVersion
     */
    public static String getRomVersion() {
        //judge
        if (romVersion == null) {
            // Once romName is cached, isRom returns early, so a null version recorded by detection
            // stays null.
            isRom("");
        }
        return romVersion;
    }

    /**
     * 判断是否为鸿蒙操作系统
     */
    public static boolean isHarmonyOs() {
        try {
            if (harmonyCache == null) {
                Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
                Object osBrand = buildExClass.getMethod("getOsBrand")
                        .invoke(buildExClass);
                // Only an exact "harmony" brand counts; any other value or a null result gives
                // false.
                harmonyCache = Constant.KEY_HARMONY.equals(osBrand);
            }
        } catch (Throwable e) {
            Logger.error("RomOsUtil", e.getMessage());
            // A missing class or method, or any other failure, is cached as false, so the
            // reflective lookup is not retried.
            harmonyCache = Boolean.FALSE;
        }
        return harmonyCache;
    }

    public static boolean isMagicUi() {
        String magicVersion = XmgSystemProperties.get("ro.build.version.magic", "");
        if (TextUtils.isEmpty(magicVersion)) {
            return false;
        }
        return true;
    }

    public static boolean isHuawei() {
        return Constant.ROM_HUAWEI.equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isOppoOrRealme() {
        String manufacturer = Build.MANUFACTURER;
        return Constant.ROM_OPPO.equalsIgnoreCase(manufacturer) || Constant.ROM_REAL_ME.equalsIgnoreCase(manufacturer);
    }

    public static boolean isOriginOs() {
        String displayId = XmgSystemProperties.get("ro.vivo.os.build.display.id", "");
        if (TextUtils.isEmpty(displayId)) {
            return false;
        }
        return displayId.startsWith("OriginOS");
    }

    public static boolean isXiaomi() {
        String manufacturer = Build.MANUFACTURER;
        return Constant.ROM_XIAOMI.equalsIgnoreCase(manufacturer) || Constant.ROM_REDMI.equalsIgnoreCase(manufacturer);
    }

    public static String getPlatformVersion() {
        return XmgSystemProperties.get("hw_sc.build.platform.version", "");
    }

    public static String getMagicVersion() {
        return XmgSystemProperties.get("ro.build.version.magic", "");
    }

    public static boolean isEmui() {
        return isRom(Constant.ROM_EMUI);
    }

    public static boolean isFlyme() {
        // Either the cached detection or OsBrandChecker.isFlymeBrand can make this true.
        return isRom(Constant.ROM_FLYME) || OsBrandChecker.isFlymeBrand();
    }

    public static boolean isMiui() {
        // Reads the MIUI property directly rather than the cached detection, so the result does
        // not depend on the OPPO, vivo or EMUI properties being absent.
        String version = XmgSystemProperties.get(Constant.KEY_VERSION_MIUI);
        if (!TextUtils.isEmpty(version)) {
            return true;
        }
        return false;
    }

    public static boolean isOppo() {
        // The second check matches only when the manufacturer fallback recorded REALME, since the
        // realme property is recorded as OPPO.
        return isRom(Constant.ROM_OPPO) || isRom(Constant.ROM_REAL_ME);
    }

    public static boolean isVivo() {
        // BBK can come only from the manufacturer fallback, because no property maps to it.
        return isRom(Constant.ROM_VIVO) || isRom(Constant.ROM_BBK);
    }

    /**
     * Property keys and the uppercase names that isRom records and compares.
     */
    private static class Constant {

        /**
         * Smartisan
         */
        private static final String KEY_VERSION_SMARTISAN = "ro.smartisan.version";

        /**
         * VIVO
         */
        private static final String KEY_VERSION_VIVO = "ro.vivo.os.version";

        /**
         * OPPO
         */
        private static final String KEY_VERSION_OPPO = "ro.build.version.opporom";

        /**
         * REAL_ME
         */
        private static final String KEY_VERSION_REAL_ME = "ro.build.version.oplusrom";

        /**
         * EMUI
         */
        private static final String KEY_VERSION_EMUI = "ro.build.version.emui";

        /**
         * MIUI
         */
        private static final String KEY_VERSION_MIUI = "ro.miui.ui.version.name";

        /**
         * 系统类型
         */
        private static final String ROM_MIUI = "MIUI";
        private static final String ROM_EMUI = "EMUI";
        private static final String ROM_OPPO = "OPPO";
        private static final String ROM_REAL_ME = "REALME";
        private static final String ROM_SMARTISAN = "SMARTISAN";
        private static final String ROM_VIVO = "VIVO";
        private static final String ROM_BBK = "BBK";
        private static final String ROM_FLYME = "FLYME";
        private static final String ROM_HUAWEI = "HUAWEI";
        private static final String ROM_XIAOMI = "XIAOMI";
        private static final String ROM_REDMI = "REDMI";
        private static final String KEY_HARMONY = "harmony";
    }

}
