/*
 * Builds a small map of ROM details for remote config, holding the security patch level and a
 * vendor-prefixed ROM version, each added only when non-empty, and logs both values.
 */
package remoteconfig;

import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import log.Logger;
import xmg.mobilebase.putils.RomUtils;
import xmg.mobilebase.putils.SystemPropertyReader;

class LorviDorUtils {



    /**
     * Maps a raw ROM version to vendor/version form, e.g. on EMUI "EmotionUI_10.1" becomes
     * "huawei/10.1" (10 is the prefix length) and on MIUI "V12" becomes "xiaomi/12". Empty or the
     * literal "null" gives "", which getRomInfo then skips; an unmatched version is returned
     * unchanged.
     */
    private static String normalizeRomVersion(String ver) {
        if (TextUtils.isEmpty(ver) || "null".equalsIgnoreCase(ver))
            return "";
        if (RomUtils.isEmui() && ver.startsWith("EmotionUI_"))
            return "huawei/" + ver.substring(10);
        if (RomUtils.isOppo() && ver.startsWith("V"))
            return "oppo/" + ver.substring(1);
        if (RomUtils.isVivo()) return "vivo/" + ver;
        if (RomUtils.isMiui() && ver.startsWith("V"))
            return "xiaomi/" + ver.substring(1);
        return ver;
    }


    static Map<String, String> getRomInfo() {
        Map<String, String> strMap = new HashMap<>();
        String sec = getSecurityPatchVersion();
        if (!TextUtils.isEmpty(sec)) {
            strMap.put("secure_patch_version", sec);
        }
        String os = normalizeRomVersion(RomUtils.getRomVersion());
        if (!TextUtils.isEmpty(os)) {
            strMap.put("rom_os_version", os);
        }
        Logger.i("LorviDorUtils",sec+" "+os);
        return strMap;
    }

    /**
     * On Android M and up, EMUI devices read the vendor patch property first and use it when
     * non-empty; otherwise Build.VERSION.SECURITY_PATCH is used. Below M the result stays empty.
     */
    private static String getSecurityPatchVersion() {
        String result = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (RomUtils.isEmui()) {
                result = SystemPropertyReader.getInstance().get("ro.huawei.build.version.security_patch");
                if (!TextUtils.isEmpty(result))
                    return result;
            }
            result = Build.VERSION.SECURITY_PATCH;
        }
        return result;
    }
}
