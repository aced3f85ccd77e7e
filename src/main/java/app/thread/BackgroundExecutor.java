package app.thread;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

/**
 * One background thread with a looper: tasks run in order, delayed ones can be removed before
 * they run.
 */
public class BackgroundExecutor {

    private static class InstanceHolder {
        static final BackgroundExecutor instance = new BackgroundExecutor();
    }

    @NonNull
    public static BackgroundExecutor getInstance() {
        return InstanceHolder.instance;
    }

    @NonNull
    private final Handler handler;

    private BackgroundExecutor() {
        HandlerThread thread = new HandlerThread("BackgroundExecutor");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void execute(@NonNull Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(@NonNull Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Drops every pending run of runnable; one already running goes on.
     */
    public void remove(@NonNull Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
