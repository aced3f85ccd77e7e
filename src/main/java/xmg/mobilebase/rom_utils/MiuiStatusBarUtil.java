/*
 * Detects a MIUI system once, when the class loads, by reading system properties, and switches an
 * activity's status bar into dark mode through MIUI-only window classes reached by reflection;
 * isMiui just returns the cached detection result.
 */
package xmg.mobilebase.rom_utils;

import android.app.Activity;
import android.text.TextUtils;

import xmg.mobilebase.putils.SystemPropertyReader;

public class MiuiStatusBarUtil {
    private static boolean isMiuiRom = detectMiui();

    private static boolean detectMiui() {
        SystemPropertyReader reader = SystemPropertyReader.getInstance();
        // Any one of the three properties being non-empty marks the ROM as MIUI.
        return !TextUtils.isEmpty(reader.get("ro.miui.ui.version.code")) || !TextUtils.isEmpty(reader.get("ro.miui.ui.version.name")) || !TextUtils.isEmpty(reader.get("ro.miui.internal.storage"));
    }

    // Uses MIUI's hidden Window#setExtraFlags to switch the status bar into dark mode
    public static boolean setStatusBarDarkMode(Activity activity, boolean dark) {
        Class<?> windowClass = activity.getWindow().getClass();
        try {
            Class<?> layoutParamsClass = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int darkModeFlag = layoutParamsClass.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParamsClass);
            // The flag doubles as the mask, so only the dark-mode bit is set or cleared; any
            // reflection failure, as on systems without these classes, yields false.
            windowClass.getMethod("setExtraFlags", new Class[]{Integer.TYPE, Integer.TYPE}).invoke(activity.getWindow(), Integer.valueOf(dark ? darkModeFlag : 0), Integer.valueOf(darkModeFlag));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isMiui() {
        return isMiuiRom;
    }
}
