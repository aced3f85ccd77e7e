/*
 * Static helpers that route work to the main thread through a main-Looper Handler, to one shared
 * single-thread executor that runs tasks in submit order, or to a cached pool.
 */
package com.brivavio.barcode.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {

    private static Handler UTIL_HANDLER = new Handler(Looper.getMainLooper());
    private static final ExecutorService UTIL_SINGLE_POOL = Executors.newSingleThreadExecutor();
    private static final ExecutorService UTIL_POOL = Executors.newCachedThreadPool();

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs at once, synchronously; otherwise it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            UTIL_HANDLER.post(runnable);
        }
    }

    public static void runOnSingleThread(Runnable runnable) {
        UTIL_SINGLE_POOL.submit(runnable);
    }

    public static void runOnSubThread(Runnable runnable) {
        UTIL_POOL.submit(runnable);
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        UTIL_HANDLER.postDelayed(runnable, delayMillis);
    }
}
