package accessibility.click;

import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.logger.Log;

/**
 * Where a keep-alive run tells how far it got, for the assistant's progress view.
 */
public final class ProgressReporter {
    private static final String TAG = "GoldFinger_Progress";

    /**
     * Told each new progress, in percent (0 to 100).
     */
    public interface Listener {
        void onProgress(int percent);
    }

    @Nullable
    private static volatile Listener listener;

    private ProgressReporter() {
    }

    public static void setListener(@Nullable Listener progressListener) {
        listener = progressListener;
    }

    /**
     * @param fraction the part done, 0 to 1
     */
    public static void reportProgress(double fraction) {
        int percent = (int) Math.round(Math.max(0, Math.min(1, fraction)) * 100);
        Log.info(TAG, "progress %s", percent);
        Listener current = listener;
        if (current != null) {
            current.onProgress(percent);
        }
    }
}
