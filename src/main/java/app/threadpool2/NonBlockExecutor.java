/*
 * Runs tasks on a pool that starts a new thread whenever no idle one is free, so submissions never
 * wait behind each other. submit wraps each runnable in a PooledTask obtained from a pool and
 * hands it to the executor. The executor's listener is this object, so the executor calls back
 * onThreadError and onError. Those callbacks forward to the task's own listener, or, for sub-biz
 * tasks that have none, to the shared NonBlockTaskScheduler, and finally recycle the task.
 */
package app.threadpool2;

import androidx.annotation.NonNull;

import app.threadpool.task.PooledTask;
import app.threadpool.task.TaskBase;
import app.threadpool.task.TaskExecutor;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import xmg.mobilebase.threadpool.BizThread;
import xmg.mobilebase.threadpool.NonBlockTaskScheduler;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadCounters;
import xmg.mobilebase.threadpool.ThreadErrorListener;
import xmg.mobilebase.threadpool.ThreadType;
import xmg.mobilebase.threadpool.ThreadTrackerBase;

/**
 * 不阻塞进程，用于放置线程创建数量限制较大的线程任务
 */
public final class NonBlockExecutor extends ThreadTrackerBase {

    /**
     * Counts tasks reported through onError; completedCount is the only counter this class
     * updates.
     */
    @NonNull
    private final ThreadCounters nonBlockPoolCounter = new ThreadCounters("NonBlock");

    @NonNull
    private final TaskExecutor executor;

    @NonNull
    private final NonBlockTaskScheduler subThreadHandler;

    public NonBlockExecutor(NonBlockTaskScheduler subThreadHandler) {
        // Zero core threads, an unbounded maximum and a SynchronousQueue mean each execute either
        // hands the task to an idle thread or starts a new one. A thread idle for 30 seconds
        // exits, so the pool shrinks to zero when quiet.
        executor = new TaskExecutor(
                0, Integer.MAX_VALUE, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(), new ThreadFactory() {
                    // Numbers threads from 0, giving NonB-0, NonB-1 and so on; the counter is
                    // atomic because several submitting threads may call the factory at once.
                    final AtomicInteger threadIndex = new AtomicInteger(0);

                    @Override
                    public Thread newThread(Runnable r) {
                        BizThread nonBlockT = new BizThread(
                                ThreadBiz.Reserved, r, "NonB-" + threadIndex.getAndIncrement());

                        return nonBlockT;
                    }
                }, new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {

                    }
                }
        );
        // Registering this object as the executor's listener is what routes task callbacks into
        // onThreadError and onError below.
        this.subThreadHandler = subThreadHandler;
        //设置回调
        executor.setListener(this);
    }

    @Override
    public void submit(
            @NonNull ThreadBiz threadBiz,
            @NonNull String bizName,
            @NonNull Runnable runnable) {
        PooledTask task = PooledTask.obtain(threadBiz, bizName, runnable, ThreadType.NonBlockThread);
                executor.execute(task);

    }

    @Override
    public void onThreadError(@NonNull Thread t, @NonNull TaskBase task) {
        super.onThreadError(t, task);
        ThreadErrorListener listener = task.getListener();
        if (listener != null) {
            listener.onThreadError(t, task);
        }
    }

    @Override
    public void onError(@NonNull TaskBase task) {
        super.onError(task);
        nonBlockPoolCounter.completedCount.incrementAndGet();
        // A sub-biz task reports its end once: to its own listener if it carries one, otherwise to
        // the scheduler for its SubThreadBiz. Tasks without a sub-biz skip both.
        if (task.isUseSubBiz()) {
            ThreadErrorListener listener = task.getListener();
            if (listener != null) {
                listener.onError(task);
            } else {
                SubThreadBiz subThreadBiz = task.getSubBiz();
                if (subThreadBiz != null) {
                    subThreadHandler.onTaskEnd(subThreadBiz);
                }
            }
        }
        // Recycling comes last, after every read of the task's listener and sub-biz, so those
        // reads see this task's values.
        if (task instanceof PooledTask) {
            ((PooledTask) task).recycle();
        }
    }
}
