/*
 * Limits how many tasks from one sub-business run at once on a shared CoreThreadPool and holds the
 * rest in a waiting queue. Each submission is wrapped in a task whose listener is this executor.
 * Under lock, queueIfBusy either reserves a slot for it or queues it. When a task ends, onError
 * reports it, and onTaskFinished frees the slot or passes it straight to the next waiting task.
 */
package app.threadpool;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.Future;

import app.threadpool.task.FutureRunnableTask;
import app.threadpool.task.ManagedTask;
import app.threadpool.task.PooledTask;
import app.threadpool.task.TaskBase;
import log.Logger;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadExecutor;
import xmg.mobilebase.threadpool.ThreadTrackerBase;
import xmg.mobilebase.threadpool.ThreadType;

public class SmartExecutor extends ThreadTrackerBase implements ThreadExecutor {

    @NonNull
    protected final String logTag;
    @NonNull
    protected final ThreadType threadType;
    @NonNull
    protected final CoreThreadPool threadPool;
    @NonNull
    protected final SubThreadBiz subThreadBiz;
    protected final Object lock = new Object();
    private final boolean supportPriority;
    protected final int maxConcurrency;
    /**
     * Count of reserved slots; it is raised before a task reaches the pool and lowered in
     * onTaskFinished.
     */
    protected byte currency;
    /**
     * Both counters change under lock: every submission, queued or not, raises enqueueCount, and
     * each finished task raises completedCount.
     */
    public int enqueueCount = 0;
    public int completedCount = 0;
    private boolean isPause;

    @Nullable
    private ExecutionCallback callback;

    /**
     * Created on the first task that must wait, so it stays null until then.
     */
    @Nullable
    protected Queue<ManagedTask> waitingQueue;

    public SmartExecutor(@NonNull ThreadType threadType, @NonNull CoreThreadPool threadPool, @NonNull SubThreadBiz subThreadBiz, @NonNull String logTag, int maxConcurrency, boolean supportPriority) {
        this.maxConcurrency = maxConcurrency;
        this.supportPriority = supportPriority;
        this.logTag = logTag;
        this.subThreadBiz = subThreadBiz;
        this.threadPool = threadPool;
        this.threadType = threadType;
    }

    /**
     * Drops only the waiting tasks; tasks already on the pool keep running.
     */
    @Override
    public void shutdown() {
        synchronized (lock) {
            if (waitingQueue != null) {
                waitingQueue.clear();
            }
        }
    }

    @Override
    public void submit(@NonNull ThreadBiz biz, @NonNull String name, @NonNull Runnable task) {
        PooledTask pooledTask = PooledTask.obtain(biz, name, task, threadType);
        pooledTask.setListener(this);
        // false means a slot was reserved, so the task goes straight to the pool; true means it
        // was queued and onTaskFinished will start it later.
        if (!queueIfBusy(pooledTask)) {
            threadPool.execute(pooledTask);
        }
    }

    @Override
    public void onThreadError(@NonNull Thread thread, @NonNull TaskBase task) {
        super.onThreadError(thread, task);
        ExecutionCallback callback = this.callback;
        if (callback != null) {
            callback.onStart(task.getRawTask());
        }
    }

    /**
     * Runs after a task ends: the end callback fires first, then the slot is released, and the
     * pooled task is recycled last.
     */
    @Override
    public final void onError(@NonNull TaskBase taskBase) {
        super.onError(taskBase);
        Logger.log(logTag, "afterExecute ");
        ExecutionCallback callback = this.callback;
        if (callback != null) {
            callback.onEnd(taskBase.getRawTask());
        }
        onTaskFinished(taskBase);
        if (taskBase instanceof PooledTask) {
            ((PooledTask) taskBase).recycle();
        }
    }

    protected void onTaskFinished(@NonNull TaskBase taskBase) {
        ManagedTask next = null;
        synchronized (lock) {
            completedCount++;
            currency--;
            if (currency < 0) {
                Logger.d(logTag, subThreadBiz.getName() + " concurrency:" + currency);
            }
            Queue<ManagedTask> waitingQueue = this.waitingQueue;
            if (waitingQueue != null && !isPause) {
                next = waitingQueue.poll();
            }
            // Passing the freed slot to the next task leaves the count unchanged: with
            // maxConcurrency 2 and a third task waiting, currency goes from 2 to 1 and back to 2.
            if (next != null) {
                currency++;
            }
        }
        // The pool is called outside the lock, so other submitters and finishing tasks are not
        // held up by it.
        if (next != null) {
            threadPool.execute(next);
        }
    }

    /**
     * Returns false after reserving a slot, or true after queueing the task; while paused, the
     * task is queued even if slots are free.
     */
    protected boolean queueIfBusy(@NonNull ManagedTask task) {
        synchronized (lock) {
            enqueueCount++;
            if (currency < maxConcurrency && !isPause) {
                currency++;
                return false;
            }
            Logger.i(logTag, " shouldWait :" + task);
            if (waitingQueue == null) {
                // Without a comparator, the priority queue orders tasks by their natural ordering;
                // the linked list keeps arrival order.
                waitingQueue = supportPriority ? new PriorityQueue<>() : new LinkedList<>();
            }
            waitingQueue.offer(task);
            return true;
        }
    }

    @NonNull
    public Future<?> submitForFuture(@NonNull ThreadBiz biz, @NonNull String name, @NonNull Runnable task) {
        FutureRunnableTask futureRunnableTask = new FutureRunnableTask(biz, name, task, threadType);
        futureRunnableTask.setListener(this);
        if (!queueIfBusy(futureRunnableTask)) {
            threadPool.execute(futureRunnableTask);
        }
        // The same task is returned as the Future whether it ran at once or was queued.
        return futureRunnableTask;
    }

    @Override
    public String toString() {
        return "SmartExecutorImpl{" +
                "subThreadBiz=" + subThreadBiz +
                ", maxConcurrency=" + maxConcurrency +
                ", currency=" + currency +
                ", supportPriority=" + supportPriority +
                ", waitingQueue=" + ((waitingQueue == null) ? "" : waitingQueue) +
                ", executeCallback=" + callback +
                ", enqueCount=" + enqueueCount +
                ", completedCount=" + completedCount +
                '}';
    }

    /**
     * Both entry points that take only a name submit under the parent business of subThreadBiz.
     */
    @Override
    public void execute(@NonNull String taskName, @NonNull Runnable runnable) {
        submit(subThreadBiz.getParent(), taskName, runnable);
    }

    @NonNull
    @Override
    public Future<?> submit(@NonNull String taskName, @NonNull Runnable runnable) {
        return submitForFuture(subThreadBiz.getParent(), taskName, runnable);
    }
}
