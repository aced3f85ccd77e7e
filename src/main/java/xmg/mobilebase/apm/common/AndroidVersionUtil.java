/*
 * Reports whether the device runs an Android release older than Oreo.
 */
package xmg.mobilebase.apm.common;

import android.os.Build;

public class AndroidVersionUtil {
    public static boolean isBelowOreo() {
        // Strict comparison, so Oreo itself (API 26) returns false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }
}
