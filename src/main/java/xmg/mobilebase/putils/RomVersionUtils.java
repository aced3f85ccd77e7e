/*
 * Returns the vendor ROM version string, read once from the first non-empty of the vivo, OPPO,
 * realme, EMUI, MIUI and Smartisan properties in that order, with Build.DISPLAY as the fallback.
 * The result is cached in a static field.
 */
package xmg.mobilebase.putils;

import android.os.Build;
import android.text.TextUtils;

public class RomVersionUtils {

    /**
     * 厂商系统版本
     */
    private static String cachedOsVersion;

    /**
     * get system rom version
     */
    public static String getOsDisplayVersion() {
        if (cachedOsVersion == null) {
            SystemPropertyReader r = SystemPropertyReader.getInstance();
            String version;
            // The branches are empty because the assignment inside each condition already keeps
            // the first non-empty value and stops the chain.
            if (!TextUtils.isEmpty(version = r.get(Constant.KEY_VERSION_VIVO))) {

            } else if (!TextUtils.isEmpty(version = r.get(Constant.KEY_VERSION_OPPO))) {

            } else if (!TextUtils.isEmpty(version = r.get(Constant.KEY_VERSION_REAL_ME))) {

            } else if (!TextUtils.isEmpty(version = r.get(Constant.KEY_VERSION_EMUI))) {

            } else if (!TextUtils.isEmpty(version = r.get(Constant.KEY_VERSION_MIUI))) {

            } else if (!TextUtils.isEmpty(version = r.get(Constant.KEY_VERSION_SMARTISAN))) {

            } else {
                version = Build.DISPLAY;
            }
            // A null Build.DISPLAY is stored as "", so the cache is never null afterwards and the
            // lookup runs once.
            if (version == null) {
                version = "";
            }
            cachedOsVersion = version;
        }
        return cachedOsVersion;
    }

    private static class Constant {
        /**
         * VIVO
         */
        private static final String KEY_VERSION_VIVO = "ro.vivo.os.version";

        /**
         * EMUI
         */
        private static final String KEY_VERSION_EMUI = "ro.build.version.emui";
        /**
         * MIUI
         */
        private static final String KEY_VERSION_MIUI = "ro.miui.ui.version.name";

        /**
         * REAL_ME
         */
        private static final String KEY_VERSION_REAL_ME = "ro.build.version.oplusrom";

        /**
         * OPPO
         */
        private static final String KEY_VERSION_OPPO = "ro.build.version.opporom";

        /**
         * Smartisan
         */
        private static final String KEY_VERSION_SMARTISAN = "ro.smartisan.version";
    }
}
