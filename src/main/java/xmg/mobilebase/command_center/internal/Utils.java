package xmg.mobilebase.command_center.internal;

import android.text.TextUtils;

import xmg.mobilebase.arch.foundation.AppTools;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * Helpers of the command center.
 */
public class Utils {
    /**
     * The main process is the one named as the package.
     */
    public static boolean isMainProcess() {
        AppTools appTools = Foundation.instance().appTools();
        return TextUtils.equals(appTools.processName(), appTools.packageName());
    }
}
