/*
 * Wraps a ScheduledTaskExecutor with a fixed core size and runs delayed or immediate work for one
 * ThreadBiz under a given thread type. Each entry point first checks for shutdown, counting the
 * attempt and throwing only when ThreadPoolConfig.enabled is false. It then wraps the work in a
 * PooledTask or CallableTask and passes it on, adding any delay to the task's trace. Threads come
 * from a factory that names them from the prefix and optional sub-biz and counts them in
 * threadCounter.
 */
package app.threadpool2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.threadpool.task.CallableTask;
import app.threadpool.task.PooledTask;
import app.threadpool.task.ScheduledTaskExecutor;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import xmg.mobilebase.threadpool.BizThread;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.TaskTrace;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadCounters;
import xmg.mobilebase.threadpool.ThreadPoolConfig;
import xmg.mobilebase.threadpool.ThreadPoolExecutorBase;
import xmg.mobilebase.threadpool.ThreadType;
import xmg.mobilebase.threadpool.ThreadUtils;

public class ScheduledExecutor extends ThreadPoolExecutorBase {

    /**
     * Applied in initExecutor as the time an idle pool thread waits for work; it is set before
     * core timeout is enabled.
     */
    private final long keepAliveSeconds = 60L;

    @NonNull
    private ScheduledTaskExecutor executor;

    @NonNull
    private final ThreadCounters threadCounter;

    /**
     * Incremented on every call made after shutdown, whether or not that call then throws.
     */
    public AtomicInteger shutdownRejections = new AtomicInteger(0);

    @NonNull
    private final ThreadBiz threadBiz;

    @Nullable
    private final SubThreadBiz subThreadBiz;

    @NonNull
    private final ThreadType threadType;

    @NonNull
    private String threadNamePrefix;

    private int poolSize;

    /**
     * Shortcut for the Reserved biz with no sub-biz, the "Sched-" prefix and the ScheduledThread
     * type.
     */
    public ScheduledExecutor(int poolSize) {
        this(ThreadBiz.Reserved, null, poolSize, "Sched-", ThreadType.ScheduledThread);
    }

    @NonNull
    @Override
    public ScheduledFuture<?> schedule(
            @NonNull ThreadBiz threadBiz,
            @NonNull String bizName,
            @NonNull Runnable runnable,
            long delay,
            @NonNull TimeUnit timeUnit) {
        if (executor.isShutdown()) {
            shutdownRejections.incrementAndGet();
            // With ThreadPoolConfig.enabled true, the call goes on to the shut-down executor,
            // which rejects it. The handler in initExecutor then cancels the returned future
            // instead of throwing.
            if (!ThreadPoolConfig.enabled) {
                throw new IllegalStateException("You can not execute after executor is shutdown.");
            }
        }
        PooledTask task = new PooledTask(threadBiz, bizName, runnable, threadType);
        TaskTrace tracer = task.getTracer();
        // Adds the delay in milliseconds to the trace, so a delay of 2 SECONDS adds 2000.
        if (tracer != null) {
            tracer.submitElapsed += timeUnit.toMillis(delay);
        }
        return executor.schedule(task, delay, timeUnit);
    }

    @NonNull
    @Override
    public <V> Future<V> scheduleCallable(
            @NonNull ThreadBiz threadBiz,
            @NonNull String bizName,
            @NonNull Callable<V> callable,
            long delay,
            @NonNull TimeUnit timeUnit) {
        if (executor.isShutdown()) {
            shutdownRejections.incrementAndGet();
            if (!ThreadPoolConfig.enabled) {
                throw new IllegalStateException("You can not execute after executor is shutdown.");
            }
        }
        CallableTask<V> task = new CallableTask<>(threadBiz, bizName, callable, threadType);
        TaskTrace tracer = task.getTracer();
        if (tracer != null) {
            tracer.submitElapsed += timeUnit.toMillis(delay);
        }
        return executor.schedule(task, delay, timeUnit);
    }

    @Override
    public void submit(
            @NonNull ThreadBiz threadBiz,
            @NonNull String bizName,
            @NonNull Runnable runnable) {
        if (executor.isShutdown()) {
            shutdownRejections.incrementAndGet();
            if (!ThreadPoolConfig.enabled) {
                throw new IllegalStateException("You can not execute after executor is shutdown.");
            }
        }
        PooledTask task = new PooledTask(threadBiz, bizName, runnable, threadType);
        // execute runs the task with no delay, so the trace is left unchanged here.
        executor.execute(task);
    }

    protected void initExecutor() {
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger threadIndex = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                // Counts every thread the factory creates; it is never decremented in this class.
                threadCounter.totalCount.getAndIncrement();
                String prefix = threadNamePrefix;
                // Inserts the sub-biz name and a dash: prefix "Sched-" with a sub-biz named "Img"
                // gives "Sched-Img-0" for the first thread, and without a sub-biz it is "Sched-0".
                if (subThreadBiz != null) {
                    prefix += subThreadBiz.getName() + "-";
                }
                BizThread t = new BizThread(
                        threadBiz,
                        r,
                        prefix + threadIndex.getAndIncrement()
                );

                return t;
            }
        };
        executor = new ScheduledTaskExecutor(poolSize, threadFactory, new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // Scheduled submissions reach this handler wrapped as Futures. Cancelling them,
                // without interrupting, makes a caller's get() end with CancellationException
                // instead of waiting forever.
                if (r instanceof Future) {
                    ((Future<?>) r).cancel(false);
                }
            }
        });
        executor.setKeepAliveTime(keepAliveSeconds, TimeUnit.SECONDS);
        ThreadUtils.enableCoreTimeout(executor);
        // Cancelled tasks leave the delay queue at once instead of staying there until their delay
        // expires.
        executor.setRemoveOnCancelPolicy(true);
    }

    /**
     * Every field must be assigned before initExecutor runs. It reads poolSize directly, and its
     * factory reads the prefix, biz, sub-biz and counter each time it makes a thread.
     */
    public ScheduledExecutor(@NonNull ThreadBiz biz, @Nullable SubThreadBiz subThreadBiz, int poolSize, @NonNull String threadNamePrefix, @NonNull ThreadType threadType) {
        this.threadCounter = new ThreadCounters(threadNamePrefix + biz.name());
        this.threadBiz = biz;
        this.subThreadBiz = subThreadBiz;
        this.threadType = threadType;
        this.threadNamePrefix = threadNamePrefix;
        this.poolSize = poolSize;
        initExecutor();
    }
}
