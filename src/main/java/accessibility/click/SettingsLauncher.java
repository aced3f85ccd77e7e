package accessibility.click;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import com.melvetor.bg.mbasic.goldfinger.GoldFinger;
import com.melvetor.bg.mbasic.logger.Log;

/**
 * Opens the system settings for a keep-alive run.
 */
public final class SettingsLauncher {
    private static final String TAG = "GoldFinger_Settings";

    private SettingsLauncher() {
    }

    /**
     * Starts the settings screen and waits GoldFinger.delayMs for it to show; call it off the main
     * thread.
     */
    public static void openSettingsWithDelay(Context context) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.errorWithThrowable(TAG, "open settings failed", e);
        }
        SystemClock.sleep(GoldFinger.delayMs);
    }
}
