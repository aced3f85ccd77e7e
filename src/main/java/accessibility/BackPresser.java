package accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.os.SystemClock;

import com.melvetor.bg.mbasic.goldfinger.BgAccessibilityService;
import com.melvetor.bg.mbasic.goldfinger.GoldFinger;
import com.melvetor.bg.mbasic.logger.Log;

/**
 * Presses the system back key through the keep-alive assistant's accessibility service.
 */
public final class BackPresser {
    private static final String TAG = "GoldFinger_Back";

    private BackPresser() {
    }

    /**
     * Presses back the given number of times, waiting GoldFinger.delayMs after each press so the
     * screen can change. Does nothing while the service is not connected.
     */
    public static void pressBackTimes(int times, Context context) {
        BgAccessibilityService service = BgAccessibilityService.getInstance();
        if (service == null) {
            Log.error(TAG, "accessibility service not connected");
            return;
        }
        for (int i = 0; i < times; i++) {
            service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            SystemClock.sleep(GoldFinger.delayMs);
        }
    }
}
