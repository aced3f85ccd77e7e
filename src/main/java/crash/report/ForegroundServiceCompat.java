/*
 * Starts a foreground service on Android 8.0 and later, logging and swallowing any throwable from
 * the call; on older versions it does nothing.
 */
package crash.report;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import xmg.mobilebase.apm.common.ApmLog;

public class ForegroundServiceCompat {

    public static void startForegroundServiceSafely(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(intent);
            } catch (Throwable t) {
                ApmLog.d("Papm.Crash.CompatWrapper", "", t);
            }
        }
    }

}
