/*
 * Runs every task on a pool with no fixed thread count, making threads on demand and letting idle
 * ones end after 60 seconds. Before and after each run it notifies the task's listener, which lets
 * the submitting executor track starts and finishes.
 */
package app.threadpool;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.threadpool.task.TaskBase;
import xmg.mobilebase.threadpool.BizThread;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadErrorListener;

public final class CoreThreadPool extends ThreadPoolExecutor {

    /**
     * Runs after every TaskBase, whether or not it threw, and calls the listener's onError as the
     * finish hook.
     */
    @Override
    protected void afterExecute(Runnable run, Throwable thrExc) {
        super.afterExecute(run, thrExc);
        if (run instanceof TaskBase) {
            TaskBase base = (TaskBase) run;
            ThreadErrorListener listener = base.getListener();
            if (listener != null) {
                listener.onError(base);
            }
        }
    }

    /**
     * Runs on the worker thread just before the task, calling onThreadError as the start hook.
     */
    @Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
        super.beforeExecute(thread, runnable);
        if (runnable instanceof TaskBase) {
            TaskBase base = (TaskBase) runnable;
            ThreadErrorListener listener = base.getListener();
            if (listener != null) {
                listener.onThreadError(thread, base);
            }
        }
    }

    public CoreThreadPool() {
        // A SynchronousQueue holds no tasks, so each submit goes to an idle thread or to a new
        // one. With an unbounded maximum, rejection happens essentially only after shutdown.
        super(0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new ThreadFactory() {
                    private final AtomicInteger threadIndex = new AtomicInteger(0);
                    @Override
                    public Thread newThread(Runnable r) {
                        return new BizThread(ThreadBiz.Reserved, r, "Core-" + threadIndex.getAndIncrement());
                    }
                }, new RejectedExecutionHandler(){
                    // Rejected runnables are dropped without any notice.
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {}
                });
    }
}
