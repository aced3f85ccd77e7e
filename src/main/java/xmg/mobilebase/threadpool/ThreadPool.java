/*
 * Exposes one process-wide instance that implements ThreadPoolApi by forwarding each interface
 * method to the same-named method of a single delegate. The static initializer sets implClass to
 * ThreadPoolImpl when ThreadPool is initialized, which happens before getInstance can run. The
 * nested holder then builds the instance on the first getInstance call, and Java
 * class-initialization locking makes that construction happen once. The constructor creates the
 * delegate reflectively and throws IllegalStateException if none was made, so every forwarding
 * method can assume a non-null delegate. Two static helpers rename threads from a business short
 * name and a tag.
 */
package xmg.mobilebase.threadpool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * {@link ThreadPoolApi} as the delegation
 */
public class ThreadPool implements ThreadPoolApi {
    /**
     * Class the constructor instantiates reflectively. A null value would select
     * FallbackThreadPoolImpl, but initImplClass sets it before any instance can be built.
     */
    private static Class<? extends ThreadPoolApi> implClass;

    /**
     * Holder idiom: this class is loaded only when getInstance first reads it, so the delegate and
     * the executors it creates are built lazily and once.
     */
    private static class InstanceHolder {
        static ThreadPool instance = new ThreadPool();
    }

    @NonNull
    public static ThreadPool getInstance() {
        return InstanceHolder.instance;
    }

    static {
        initImplClass();
    }

    private static void initImplClass() {
        implClass = ThreadPoolImpl.class;
    }

    /**
     * Assigned only in the constructor. The null checks there mean it is non-null whenever
     * construction completes.
     */
    @NonNull
    private ThreadPoolApi delegate;

    private ThreadPool() {
        try {
            // Each reflective failure is only logged, so control always reaches the null check
            // below, which turns any failure into a single IllegalStateException.
            try {
                if (implClass != null) {
                    delegate = implClass.newInstance();
                } else {
                    delegate = new FallbackThreadPoolImpl();
                }
            } catch (IllegalAccessException e) {
                Log.e("ThreadPool.API", "newInstance", e);
            } catch (InstantiationException e) {
                Log.e("ThreadPool.API", "newInstance", e);
            } catch (Throwable e) {
                Log.e("ThreadPool.API", "newInstance ", e);
            }
            // Reached with a null delegate only after one of the catches above. Throwing aborts
            // the holder's class initialization, so getInstance fails instead of returning an
            // instance with no delegate.
            if (delegate == null) {
                throw new IllegalStateException("No implementation found for threadpool");
            }

            onInitialized();
        } finally {
            // Repeats the check on every exit from the try block, including when onInitialized
            // throws. With a delegate set, it changes nothing.
            if (delegate == null) {
                throw new IllegalStateException("No implementation found for threadpool");
            }
        }
    }

    private void onInitialized() {
    }

    /**
     * @param bizId name of biz owns the task
     */
    public static void nameCurrentThread(@NonNull ThreadBiz bizId, @NonNull String tag) {
        nameThread(Thread.currentThread(), bizId, tag);
    }

    /**
     * @param bizId name of biz owns the task
     */
    public static void nameThread(@NonNull Thread thread, @NonNull ThreadBiz bizId, @NonNull String tag) {
        // The name is shortName + "#" + tag, with every dot replaced by a hyphen; replaceAll takes
        // a regex, hence the escaped dot. For example, tag "img.load" gives
        // "<shortName>#img-load". The thread is renamed immediately, even if it is already
        // running.
        thread.setName(bizId.getShortName() +
                "#" +
                tag.replaceAll("\\.", "-"));
    }

    //======================================================================================================================
    // API DELEGATION
    @Override
    public void postTask(@NonNull ThreadBiz biz, @NonNull String strategy, @NonNull Runnable runnable) {
        // With ThreadPoolImpl as the delegate, this submits to its IO executor.
        delegate.postTask(biz, strategy, runnable);
    }

    @NonNull
    @Override
    @Deprecated
    public HandlerWrapper getBizHandlerOrCreate(@NonNull ThreadBiz bizId, boolean needReboot) {
        return delegate.getBizHandlerOrCreate(bizId, needReboot);
    }

    /**
     * @param group    指定大業務名稱
     * @param strategy 線程池策略名稱
     * @param runnable 需要執行的任務
     */
    public void runNonBlockTask(@NonNull SubThreadBiz group, @NonNull String strategy, @NonNull Runnable runnable) {
        // Goes through the delegate's executeSubTask with isUrgent false, not through
        // ThreadPoolImpl's own runNonBlockTask. Under ThreadPoolImpl the task therefore runs on
        // the per-sub-business executor returned by getSubExecutor.
        delegate.executeSubTask(group, strategy, runnable, false);
    }

    @NonNull
    @Override
    @Deprecated
    public HandlerWrapper getBizHandler(@NonNull ThreadBiz bizId) {
        return delegate.getBizHandler(bizId);
    }

    /**
     * 创建ScheduledFuture
     *
     * @param group    任务组
     * @param strategy 执行策略
     * @param runnable 任务runnable
     * @param delay    延迟时间
     * @param unit     时间单位
     * @return ScheduledFuture
     */
    @Override
    @Deprecated
    @NonNull
    public ScheduledFuture<?> scheduleTask(
            @NonNull ThreadBiz group,
            @NonNull String strategy,
            @NonNull Runnable runnable,
            long delay,
            @NonNull TimeUnit unit) {
        // Under ThreadPoolImpl both this method and submitCallable use the same scheduled
        // executor.
        return delegate.scheduleTask(group, strategy, runnable, delay, unit);
    }

    /**
     * 创建Future
     *
     * @param group    业务名
     * @param strategy 执行策略
     * @param callable 业务callable
     * @param delay    延迟时间
     * @param unit     时间单位
     * @param <V>      泛型
     * @return Future
     */
    @NonNull
    @Override
    @Deprecated
    public <V> Future<V> submitCallable(
            @NonNull ThreadBiz group,
            @NonNull String strategy,
            @NonNull Callable<V> callable,
            long delay,
            @NonNull TimeUnit unit) {
        return delegate.submitCallable(group, strategy, callable, delay, unit);
    }

    @NonNull
    @Override
    @Deprecated
    public HandlerWrapper getMainBizHandler(@NonNull ThreadBiz biz) {
        return delegate.getMainBizHandler(biz);
    }

    @Override
    public void executeTask(@NonNull ThreadBiz biz, @NonNull String strategy, @NonNull Runnable runnable) {
        // Under ThreadPoolImpl the runnable is queued as a message on the main looper, so it never
        // runs inline on the caller.
        delegate.executeTask(biz, strategy, runnable);
    }

    @NonNull
    @Override
    public Thread newSubThread(@NonNull SubThreadBiz bizId, @NonNull Runnable runnable) {
        // Under ThreadPoolImpl the returned thread has already been started.
        return delegate.newSubThread(bizId, runnable);
    }

    @NonNull
    @Override
    @Deprecated
    public HandlerThread getSubHandlerThread(@NonNull SubThreadBiz subBizId) {
        return delegate.getSubHandlerThread(subBizId);
    }

    @NonNull
    @Override
    public void setSubThreadName(@NonNull SubThreadBiz subBizId, @NonNull String threadName) {
        // Release side of createSubThread: under ThreadPoolImpl it removes this tag and quits the
        // shared HandlerThread once no tag remains.
        delegate.setSubThreadName(subBizId, threadName);
    }

    @Override
    public void runTask(@NonNull ThreadBiz biz, @NonNull String strategy, @NonNull Runnable runnable) {
        // Under ThreadPoolImpl this goes to the compute executor, while postTask goes to the IO
        // executor.
        delegate.runTask(biz, strategy, runnable);
    }

    @NonNull
    @Override
    public HandlerThread getHandlerThread(@NonNull SubThreadBiz bizId) {
        return delegate.getHandlerThread(bizId);
    }

    @Override
    @NonNull
    public ThreadExecutor getSubExecutor(@NonNull SubThreadBiz bizId) {
        return delegate.getSubExecutor(bizId);
    }

    @NonNull
    @Override
    @Deprecated
    public Handler createLooperHandler(@NonNull ThreadBiz biz, @NonNull Looper looper, @NonNull String name) {
        return delegate.createLooperHandler(biz, looper, name);
    }

    @Override
    public void executeSubTask(@NonNull SubThreadBiz bizId, @NonNull String strategy, @NonNull Runnable runnable, boolean isUrgent) {
        delegate.executeSubTask(bizId, strategy, runnable, isUrgent);
    }

    @NonNull
    @Override
    public TaskSubmitter getStatistics() {
        // Under ThreadPoolImpl, this and getStatisticsLegacy return the same IO executor object.
        return delegate.getStatistics();
    }

    @Override
    @Deprecated
    public void quitHandler(@NonNull ThreadBiz biz, @NonNull String tag) {
        // Release side of createHandlerThread: every tag passed there should be passed here once,
        // because the thread is quit only when its last tag is removed.
        delegate.quitHandler(biz, tag);
    }

    @NonNull
    @Override
    @Deprecated
    public TaskSubmitter getStatisticsLegacy() {
        return delegate.getStatisticsLegacy();
    }

    @NonNull
    @Override
    public HandlerThread createSubThread(@NonNull SubThreadBiz bizId, @NonNull String tag) {
        // Each call registers the tag against one shared HandlerThread per sub-business, so each
        // tag needs a matching setSubThreadName to let that thread quit.
        return delegate.createSubThread(bizId, tag);
    }

    @NonNull
    @Override
    @Deprecated
    public HandlerWrapper createHandlerWithCallback(
            @NonNull ThreadBiz biz,
            @NonNull Looper looper,
            @NonNull final HandlerWrapper.MessageHandler callback) {
        return delegate.createHandlerWithCallback(biz, looper, callback);
    }

    @Override
    @Deprecated
    public void postLowPriorityTask(@NonNull ThreadBiz biz, @NonNull String strategy, @NonNull Runnable runnable) {
        // Under ThreadPoolImpl these tasks go to its single-thread executor.
        delegate.postLowPriorityTask(biz, strategy, runnable);
    }

    @NonNull
    @Override
    @Deprecated
    public HandlerWrapper createWithCallback(@NonNull ThreadBiz biz, @NonNull HandlerWrapper.MessageHandler callback) {
        return delegate.createWithCallback(biz, callback);
    }

    @NonNull
    @Override
    public ScheduledFuture<?> scheduleDelayed(@NonNull ThreadBiz biz, @NonNull String strategy, @NonNull Runnable runnable, long delay) {
        // delay is in milliseconds; ThreadPoolImpl passes it on with TimeUnit.MILLISECONDS.
        return delegate.scheduleDelayed(biz, strategy, runnable, delay);
    }

    @NonNull
    @Override
    @Deprecated
    public HandlerWrapper getLooperHandler(@NonNull ThreadBiz biz, @NonNull Looper looper, boolean needReboot) {
        return delegate.getLooperHandler(biz, looper, needReboot);
    }

    @NonNull
    @Override
    @Deprecated
    public HandlerWrapper getBizThread(@NonNull ThreadBiz biz) {
        return delegate.getBizThread(biz);
    }

    @Override
    @Deprecated
    @NonNull
    public HandlerThread createHandlerThread(@NonNull ThreadBiz bizId, @NonNull String tag) {
        return delegate.createHandlerThread(bizId, tag);
    }

    @Deprecated
    @NonNull
    @Override
    public HandlerThread getHandlerThreadFlagged(@NonNull SubThreadBiz bizId, boolean startNeeded) {
        // The flag decides only whether a newly created thread is started. An existing thread is
        // returned as stored.
        return delegate.getHandlerThreadFlagged(bizId, startNeeded);
    }

    @NonNull
    @Override
    @Deprecated
    public HandlerWrapper getLooperBizHandler(@NonNull ThreadBiz biz, @NonNull Looper looper) {
        return delegate.getLooperBizHandler(biz, looper);
    }
}
