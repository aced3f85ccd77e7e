/*
 * Runs delayed and immediate tasks on a ScheduledThreadPoolExecutor that getExecutor builds
 * lazily, under the object lock, on the first call. Its threads are named from the business, the
 * executor name and a running counter, and idle core threads time out. Every method ignores its
 * biz and taskName arguments and hands the task straight to that single pool.
 */
package xmg.mobilebase.threadpool;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class ScheduledThreadExecutor implements ScheduledBizExecutor {

    @NonNull
    private final String name;

    @Nullable
    private final SubThreadBiz subBiz;
    /**
     * Read only when the pool is first built; changing it later does not affect an existing pool.
     */
    long keepAliveSeconds = 60;

    @NonNull
    private final ThreadBiz biz;

    @Nullable
    private ScheduledThreadPoolExecutor executor;

    ScheduledThreadExecutor(@NonNull ThreadBiz biz) {
        // Eight core threads, and the name "default" unless another is given.
        this(biz, 8);
    }

    ScheduledThreadExecutor(@NonNull ThreadBiz biz, int poolSize) {
        this(biz, poolSize, "default");
    }

    ScheduledThreadExecutor(@NonNull ThreadBiz biz, int poolSize, @NonNull String name) {
        this(biz, null, poolSize, name);
    }

    ScheduledThreadExecutor(@NonNull ThreadBiz biz, @Nullable SubThreadBiz subBiz, int poolSize, @NonNull String name) {
        this.poolSize = poolSize;
        this.subBiz = subBiz;
        this.biz = biz;
        this.name = name;
    }

    @NonNull
    synchronized ScheduledThreadPoolExecutor getExecutor() {
        if (this.executor == null) {
            this.executor = new ScheduledThreadPoolExecutor(this.poolSize, new ThreadFactory() {

                private final AtomicInteger counter = new AtomicInteger(0);

                // java.util.concurrent.ThreadFactory
                @NonNull
                @Override
                public Thread newThread(@NonNull Runnable r) {
                    // With the name Single, the first thread is the business name followed by
                    // #Single-1, the next by #Single-2, and so on.
                    return new Thread(r, biz.name() + "#" + name + "-" + counter.incrementAndGet());
                }
            });
            // Set before allowCoreThreadTimeOut, which throws IllegalArgumentException unless the
            // keep-alive time is positive.
            this.executor.setKeepAliveTime(this.keepAliveSeconds, TimeUnit.SECONDS);
            this.executor.allowCoreThreadTimeOut(true);
        }
        return this.executor;
    }

    private final int poolSize;

    @NonNull
    @Override
    public ScheduledFuture<?> schedule(@NonNull ThreadBiz biz, @NonNull String taskName, @NonNull Runnable run, long delay, @NonNull TimeUnit timeUnit) {
        return getExecutor().schedule(run, delay, timeUnit);
    }

    @Override
    public void submit(@NonNull ThreadBiz biz, @NonNull String taskName, @NonNull Runnable run) {
        // A zero delay runs the task as soon as a thread is free; the returned future is dropped,
        // so an exception thrown by run stays inside it.
        getExecutor().schedule(run, 0L, TimeUnit.NANOSECONDS);
    }

    @NonNull
    @Override
    public <V> Future<V> scheduleCallable(@NonNull ThreadBiz biz, @NonNull String taskName, @NonNull Callable<V> callable, long delay, @NonNull TimeUnit timeUnit) {
        return getExecutor().schedule(callable, delay, timeUnit);
    }
}
