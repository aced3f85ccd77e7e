package killflow;

import android.content.Context;

import androidx.annotation.NonNull;

import app.monitor.ForegroundUtils;
import app.thread.ThreadUtil2;
import log.Logger;

/**
 * The flow that ends the app after a new patch is installed, without the user noticing: the
 * processes are killed only once no process of the app is in the foreground.
 */
public final class TinkerKillFlow {

    private TinkerKillFlow() {
    }

    /**
     * Starts on creation: checks now and then every CHECK_INTERVAL_MS until the app is in the
     * background, then calls back once, on the main thread.
     */
    public static class Task implements Runnable {
        private static final long CHECK_INTERVAL_MS = 30 * 1000L;

        public interface Callback {
            void onComplete();
        }

        @NonNull
        private final Context context;
        @NonNull
        private final Callback callback;

        public Task(@NonNull Context context, @NonNull Callback callback) {
            this.context = context;
            this.callback = callback;
            ThreadUtil2.post(this);
        }

        @Override
        public void run() {
            if (ForegroundUtils.isForeground(context, true)) {
                Logger.i("TinkerKillFlow", "app in foreground, wait");
                ThreadUtil2.postDelayed(this, CHECK_INTERVAL_MS);
                return;
            }
            callback.onComplete();
        }
    }
}
