package app.thread;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * Static helpers that run a task on the main thread or on a background worker of the app's
 * thread pool (ThreadPool, biz BS).
 * post/postDelayed/runDelayed/removeCallbacks and getMainHandler work on the pool's main-looper
 * handler; runOnMain/runOnMainThread/runOnUiThread run at once when already on the main thread.
 * execute, runAsync, runInBackground, runOnBackground and runOnWorkerThread hand the task to the
 * pool's io executor.
 */
public final class ThreadUtil2 {

    private static final String TAG = "ThreadUtil2";

    private ThreadUtil2() {
    }

    @NonNull
    private static HandlerWrapper mainHandler() {
        return ThreadPool.getInstance().getMainBizHandler(ThreadBiz.BS);
    }

    @NonNull
    public static Handler getMainHandler() {
        return mainHandler().getHandler();
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // ---------- background ----------

    public static void execute(@NonNull Runnable runnable) {
        ThreadPool.getInstance().postTask(ThreadBiz.BS, TAG + "#execute", runnable);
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
        mainHandler().post(TAG + "#post", runnable);
    }

    public static void postDelayed(@NonNull Runnable runnable, long delayMillis) {
        mainHandler().postDelayed(TAG + "#postDelayed", runnable, delayMillis);
    }

    public static void runDelayed(@NonNull Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(@NonNull Runnable runnable) {
        mainHandler().removeCallback(runnable);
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
