/*
 * Wraps a ThreadPoolExecutor that is built lazily on first use and can be shut down and rebuilt,
 * and orders queued tasks by their own compareTo when they implement Comparable. Every execute or
 * submit call goes through getExecutor, which builds the pool under the object lock from the sizes
 * and queue fixed at construction. stopExecutor shuts the current pool down and clears the
 * reference, so the next task starts a fresh pool over the same workQueue instance. The nested
 * executor reports each task's start and end to an optional callback, and reports a
 * WrappedFutureTask's payload instead of the task itself.
 */
package xmg.mobilebase.threadpool;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class BizExecutor implements TaskSubmitter, ThreadExecutor {

    @Nullable
    private final SubThreadBiz subBiz;

    @NonNull
    private final ThreadBiz biz;

    @Nullable
    private CallbackThreadPoolExecutor executor;

    BizExecutor(@NonNull ThreadBiz biz) {
        // Defaults to 12 core and 12 maximum threads with no sub-business.
        this(biz, null, 12, 12);
    }

    BizExecutor(@NonNull ThreadBiz biz, @Nullable SubThreadBiz subBiz, int corePoolSize, int maxPoolSize) {
        // Capacity 11 is only a starting size: PriorityBlockingQueue is unbounded, so offers never
        // fail, and ThreadPoolExecutor adds threads beyond corePoolSize only when an offer fails.
        this(biz, subBiz, corePoolSize, maxPoolSize, new PriorityBlockingQueue<Runnable>(11, (first, second) -> {
            return compareTasks(first, second);
        }));
    }

    BizExecutor(@NonNull ThreadBiz biz, @Nullable SubThreadBiz subBiz, int corePoolSize, int maxPoolSize, @NonNull BlockingQueue<Runnable> workQueue) {
        // Keep-alive defaults to 60 seconds and must stay positive, because getExecutor turns on
        // core thread timeout.
        this(biz, subBiz, corePoolSize, maxPoolSize, 60, workQueue);
    }

    BizExecutor(@NonNull ThreadBiz biz, @Nullable SubThreadBiz subBiz, int corePoolSize, int maxPoolSize, long keepAliveSeconds, @NonNull BlockingQueue<Runnable> workQueue) {
        this.biz = biz;
        this.subBiz = subBiz;
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.keepAliveSeconds = keepAliveSeconds;
        this.workQueue = workQueue;
    }

    @NonNull
    private synchronized CallbackThreadPoolExecutor getExecutor() {
        // The method's lock makes concurrent first calls build only one pool; after stopExecutor
        // the field is null again and the next call builds a new one.
        if (this.executor == null) {
            CallbackThreadPoolExecutor callbackThreadPoolExecutor = new CallbackThreadPoolExecutor(this.corePoolSize, this.maxPoolSize, this.keepAliveSeconds, TimeUnit.SECONDS, this.workQueue, Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());
            this.executor = callbackThreadPoolExecutor;
            // Core threads also exit after keepAliveSeconds idle, so an unused pool drops to zero
            // threads.
            callbackThreadPoolExecutor.allowCoreThreadTimeOut(true);
        }
        return this.executor;
    }

    long keepAliveSeconds;
    final int maxPoolSize;
    final BlockingQueue<Runnable> workQueue;
    final int corePoolSize;

    private static int compareTasks(Runnable first, Runnable second) {
        // Tasks that are not both Comparable compare as equal, so the priority queue gives them no
        // particular order among themselves.
        if ((first instanceof Comparable) && (second instanceof Comparable)) {
            return ((Comparable)first).compareTo(second);
        }
        return 0;
    }

    static class WrappedFutureTask<V> extends FutureTask {

        @NonNull
        private Object payload;

        @NonNull
        Object getPayload() {
            return this.payload;
        }

        protected WrappedFutureTask() {
            super(null);
        }
    }

    static class CallbackThreadPoolExecutor extends ThreadPoolExecutor {

        @Nullable
        private ThreadExecutor.ExecutionCallback listener;

        public CallbackThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        }

        @Override
        // java.util.concurrent.ThreadPoolExecutor
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            ThreadExecutor.ExecutionCallback executionCallback = this.listener;
            if (executionCallback != null) {
                if (r instanceof WrappedFutureTask) {
                    // The callback receives the payload object rather than the FutureTask that
                    // carries it.
                    executionCallback.onStart(((WrappedFutureTask)r).getPayload());
                } else {
                    executionCallback.onStart(r);
                }
            }
        }

        @Override
        // java.util.concurrent.ThreadPoolExecutor
        protected void afterExecute(@NonNull Runnable r, Throwable t) {
            // For tasks from submit the FutureTask keeps the exception, so t is null here.
            super.afterExecute(r, t);
            ThreadExecutor.ExecutionCallback executionCallback = this.listener;
            if (executionCallback != null) {
                if (r instanceof WrappedFutureTask) {
                    executionCallback.onEnd(((WrappedFutureTask)r).getPayload());
                } else {
                    executionCallback.onEnd(r);
                }
            }
        }

    }

    /**
     * Shutdown lets that pool finish its queued work while refusing new tasks; clearing the field
     * sends later tasks to a newly built pool.
     */
    public synchronized void stopExecutor() {
        ThreadPoolExecutor executor = this.executor;
        if (executor != null) {
            executor.shutdown();
        }
        this.executor = null;
    }

    @Override
    public void execute(@NonNull String taskName, @NonNull Runnable run) {
        // taskName is not used; the task goes straight to the lazily built pool.
        getExecutor().execute(run);
    }

    @Override
    public void shutdown() {
        stopExecutor();
    }

    @Override
    public void submit(@NonNull ThreadBiz biz, @NonNull String taskName, @NonNull Runnable run) {
        // Ignores biz and taskName and takes the same route as execute, so an exception thrown by
        // run reaches the worker thread rather than a Future.
        getExecutor().execute(run);
    }

    @NonNull
    @Override
    public Future<?> submit(@NonNull String taskName, @NonNull Runnable run) {
        // Returns the pool's Future, through which the caller can wait for or cancel run; taskName
        // is not used.
        return getExecutor().submit(run);
    }
}
