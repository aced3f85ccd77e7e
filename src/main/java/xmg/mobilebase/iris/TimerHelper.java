/*
 * Keeps two independent sets of keyed one-shot delayed tasks, timers and timeouts, each in its own
 * ConcurrentHashMap guarded by its own lock. Starting a task under a key that already has one
 * cancels the older task, so at most one task per key stays pending. Cancelling removes the task
 * and cancels it without interrupting a callback already running. A task that fires runs its
 * callback, then removes its map entry only if the entry is still that same future, so a newer
 * task started under the key survives. Scheduling uses the shared thread pool under the Network
 * tag; failures are logged and leave no entry.
 */
package xmg.mobilebase.iris;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public final class TimerHelper {
    /**
     * Timers started by startTimer, keyed by task key and guarded by taskLock.
     */
    private static final ConcurrentHashMap<String, ScheduledFuture<?>> pendingTasks = new ConcurrentHashMap<>();
    /**
     * Timeouts started by startTimeout, keyed by task key and guarded by timeoutLock.
     */
    private static final ConcurrentHashMap<String, ScheduledFuture<?>> timeoutTasks = new ConcurrentHashMap<>();
    private static final Object taskLock = new Object();
    private static final Object timeoutLock = new Object();

    public static void cancelTimerTask(@NonNull String taskKey) {
        synchronized (taskLock) {
            ScheduledFuture<?> task = pendingTasks.remove(taskKey);
            if (task != null) {
                task.cancel(false);
            }
        }
    }

    public static void cancelTimeout(@NonNull String taskKey) {
        synchronized (timeoutLock) {
            ScheduledFuture<?> task = timeoutTasks.remove(taskKey);
            if (task != null) {
                task.cancel(false);
                IrisLogger.info("Iris.TimerHelper", "cancel timeout task:" + taskKey);
            }
        }
    }

    /**
     * Drops the timer and the timeout of a task that has ended.
     */
    public static void clearTimers(@NonNull String taskKey) {
        cancelTimerTask(taskKey);
        cancelTimeout(taskKey);
    }

    public static void startTimeout(@NonNull final String taskKey, long delayMs, @Nullable TimeoutCallback callback) {
        synchronized (timeoutLock) {
            try {
                // Single-slot holder that lets the task reach its own future, which exists only
                // after scheduleDelayed returns.
                final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
                ScheduledFuture<?> task = ThreadPool.getInstance().scheduleDelayed(ThreadBiz.Network, "IrisTimer#Monitor", () -> {
                    onTimeout(callback, taskKey, self);
                }, delayMs);
                self[0] = task;

                ScheduledFuture<?> previous = timeoutTasks.put(taskKey, task);
                if (previous != null) {
                    previous.cancel(false);
                }
                IrisLogger.info("Iris.TimerHelper", "start timeout task:" + taskKey);
            } catch (Exception e) {
                IrisLogger.info("Iris.TimerHelper", "start timeout task failed:" + e.getMessage());
            }
        }
    }

    /**
     * When mainThread is true, the callback is posted to the main thread through IrisSharedHandler
     * instead of running on the pool thread.
     */
    public static void startTimer(@NonNull final String taskKey, long delayMs, @Nullable TimeoutCallback onTimeout, final boolean mainThread) {
        synchronized (taskLock) {
            try {
                final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
                ScheduledFuture<?> task = ThreadPool.getInstance().scheduleDelayed(
                        ThreadBiz.Network,
                        "IrisTimer#TimeoutTask",
                        () -> onTimerFired(mainThread, onTimeout, taskKey, self),
                        delayMs);
                self[0] = task;

                ScheduledFuture<?> previous = pendingTasks.put(taskKey, task);
                if (previous != null) {
                    previous.cancel(false);
                }
            } catch (Exception e) {
                IrisLogger.info("Iris.TimerHelper", "start timer task failed:" + e.getMessage());
            }
        }
    }

    private static void onTimeout(TimeoutCallback callback, String taskKey, ScheduledFuture<?>[] self) {
        if (callback != null) {
            callback.run();
        }

        synchronized (timeoutLock) {
            // The two-argument remove leaves the entry alone if a newer timeout has replaced this
            // one under the same key.
            timeoutTasks.remove(taskKey, self[0]);
        }
    }

    private static void onTimerFired(boolean onUiThread, TimeoutCallback callback, String taskKey, ScheduledFuture<?>[] self) {
        if (onUiThread) {
            IrisSharedHandler.getInstance().postToMain(() -> invokeCallback(callback));
        } else {
            if (callback != null) {
                callback.run();
            }
        }

        // The entry is removed right after posting, possibly before a main-thread callback has
        // run.
        synchronized (taskLock) {
            pendingTasks.remove(taskKey, self[0]);
        }
    }

    private static void invokeCallback(TimeoutCallback callback) {
        if (callback != null) {
            callback.run();
        }
    }

    public interface TimeoutCallback {
        void run();
    }
}
