/*
 * Public facade of the thread pool: submit, schedule and post named tasks per ThreadBiz, and get
 * handlers, handler threads, plain threads and executors per SubThreadBiz. Many entry points are
 * deprecated, and other methods with similar parameters remain beside them. A name string travels
 * with the biz on most task methods.
 */
package xmg.mobilebase.threadpool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public interface ThreadPoolApi {

    /**
     * postTask, executeTask, runTask and postLowPriorityTask share the shape of biz, name and
     * runnable; the interface itself does not define how their scheduling differs.
     */
    void postTask(@NonNull ThreadBiz biz, @NonNull String name, @NonNull Runnable r);

    @Deprecated
    @NonNull
    HandlerWrapper getBizHandlerOrCreate(@NonNull ThreadBiz bizType, boolean fixQueue);

    @Deprecated
    @NonNull
    HandlerWrapper getBizHandler(@NonNull ThreadBiz bizType);

    /**
     * Takes an explicit TimeUnit, unlike scheduleDelayed, whose delay is a bare long.
     */
    @Deprecated
    @NonNull
    ScheduledFuture<?> scheduleTask(@NonNull ThreadBiz biz, @NonNull String task_name, @NonNull Runnable r, long delay, @NonNull TimeUnit unit);

    /**
     * The result type follows the Callable; the timeout is read together with unit.
     */
    @Deprecated
    @NonNull
    <V> Future<V> submitCallable(@NonNull ThreadBiz biz, @NonNull String task_name, @NonNull Callable<V> task, long timeoutMs, @NonNull TimeUnit unit);

    @Deprecated
    @NonNull
    HandlerWrapper getMainBizHandler(@NonNull ThreadBiz threadBiz);

    void executeTask(@NonNull ThreadBiz biz, @NonNull String name, @NonNull Runnable task);

    /**
     * Returns a plain Thread for the runnable, unlike createSubThread and getHandlerThread, which
     * return HandlerThreads.
     */
    @NonNull
    Thread newSubThread(@NonNull SubThreadBiz subBiz, @NonNull Runnable r);

    void runTask(@NonNull ThreadBiz biz, @NonNull String name, @NonNull Runnable task);

    @Deprecated
    @NonNull HandlerThread getSubHandlerThread(@NonNull SubThreadBiz subBiz);

    @NonNull
    HandlerThread getHandlerThread(@NonNull SubThreadBiz subBiz);

    @Deprecated
    @NonNull
    Handler createLooperHandler(@NonNull ThreadBiz biz, @NonNull Looper looper, @NonNull String tag);

    @NonNull
    HandlerThread createSubThread(@NonNull SubThreadBiz subBiz, @NonNull String tag);

    void postLowPriorityTask(@NonNull ThreadBiz biz, @NonNull String name, @NonNull Runnable task);

    @Deprecated
    @NonNull
    HandlerWrapper createWithCallback(@NonNull ThreadBiz biz, @NonNull HandlerWrapper.MessageHandler handler);

    @Deprecated
    @NonNull
    HandlerWrapper createHandlerWithCallback(@NonNull ThreadBiz biz, @NonNull Looper looper, @NonNull HandlerWrapper.MessageHandler handler);

    void setSubThreadName(@NonNull SubThreadBiz subBiz, @NonNull String name);

    @Deprecated
    @NonNull
    HandlerWrapper getBizThread(@NonNull ThreadBiz threadBiz);

    @Deprecated
    @NonNull
    HandlerThread createHandlerThread(@NonNull ThreadBiz biz, @NonNull String name);

    @NonNull
    ScheduledFuture<?> scheduleDelayed(@NonNull ThreadBiz biz, @NonNull String name, @NonNull Runnable task, long delay);

    @Deprecated
    @NonNull
    HandlerWrapper getLooperHandler(@NonNull ThreadBiz biz, @NonNull Looper looper, boolean synchronous);

    @Deprecated
    void quitHandler(@NonNull ThreadBiz biz, @NonNull String tag);

    @Deprecated
    @NonNull
    HandlerThread getHandlerThreadFlagged(@NonNull SubThreadBiz subBiz, boolean start);

    /**
     * Both statistics getters return the same TaskSubmitter type.
     */
    @NonNull
    TaskSubmitter getStatistics();

    @Deprecated
    @NonNull
    TaskSubmitter getStatisticsLegacy();

    /**
     * An executor scoped to one sub-thread biz, offering the ThreadExecutor calls.
     */
    @NonNull
    ThreadExecutor getSubExecutor(@NonNull SubThreadBiz subBiz);

    @Deprecated
    @NonNull
    HandlerWrapper getLooperBizHandler(@NonNull ThreadBiz threadBiz, @NonNull Looper looper);

    /**
     * Runs a sub-thread biz task with an urgent flag; it returns nothing, so the caller gets no
     * future to track the task.
     */
    void executeSubTask(@NonNull SubThreadBiz subBiz, @NonNull String name, @NonNull Runnable task, boolean urgent);
}
