package app.thread;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers that run a task on the main thread or on a background worker.
 * post/postDelayed/removeCallbacks and getMainHandler work on one shared main-looper handler;
 * runOnMain/runOnMainThread/runOnUiThread run at once when already on the main thread.
 * execute, runAsync, runInBackground, runOnBackground and runOnWorkerThread hand the task to the
 * shared background executor.
 */
public final class ThreadUtil2 {

    private static final String TAG = "ThreadUtil2";

    private static volatile Handler mainHandler;

    /**
     * Background workers: up to 4 core threads that time out after 30s when idle, fed from an
     * unbounded queue, so no task is ever rejected.
     */
    private static final ExecutorService backgroundExecutor = createBackgroundExecutor();

    private ThreadUtil2() {
    }

    private static ExecutorService createBackgroundExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(TAG));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    @NonNull
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            synchronized (ThreadUtil2.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // ---------- background ----------

    public static void execute(@NonNull Runnable runnable) {
        backgroundExecutor.execute(runnable);
    }

    /**
     * Runs task on a background worker, then callback on the main thread once task has returned.
     * When task throws, the callback is not run.
     */
    public static void executeWithCallback(@NonNull final Runnable task, @NonNull final Runnable callback) {
        execute(new Runnable() {
            @Override
            public void run() {
                task.run();
                post(callback);
            }
        });
    }

    public static void runAsync(@NonNull Runnable runnable) {
        execute(runnable);
    }

    public static void runInBackground(@NonNull Runnable runnable) {
        execute(runnable);
    }

    public static void runOnBackground(@NonNull Runnable runnable) {
        execute(runnable);
    }

    public static void runOnWorkerThread(@NonNull Runnable runnable) {
        execute(runnable);
    }

    // ---------- main thread ----------

    public static void post(@NonNull Runnable runnable) {
        getMainHandler().post(runnable);
    }

    public static void postDelayed(@NonNull Runnable runnable, long delayMillis) {
        getMainHandler().postDelayed(runnable, delayMillis);
    }

    public static void runDelayed(@NonNull Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(@NonNull Runnable runnable) {
        getMainHandler().removeCallbacks(runnable);
    }

    public static void runOnMainThread(@NonNull Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    public static void runOnMain(@NonNull Runnable runnable) {
        runOnMainThread(runnable);
    }

    public static void runOnUiThread(@NonNull Runnable runnable) {
        runOnMainThread(runnable);
    }
}
