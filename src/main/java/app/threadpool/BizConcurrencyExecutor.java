/*
 * Limits tasks twice: by the total running across the executor and by the number running for each
 * ThreadBiz. queueIfBusy reserves both counts before a task starts, or queues the task when either
 * limit is reached. onTaskFinished frees both counts and starts the first queued task whose biz is
 * under its limit. All counters and the queue change only under the shared lock from
 * SmartExecutor.
 */
package app.threadpool;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.LinkedList;

import app.threadpool.task.ManagedTask;
import app.threadpool.task.TaskBase;
import log.Logger;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadType;

class BizConcurrencyExecutor extends SmartExecutor {

    /**
     * Holds one running count per ThreadBiz, indexed by ordinal.
     */
    @NonNull
    private final byte[] bizRunning = new byte[ThreadBiz.values().length];
    private final byte bizMaxConcurrency;

    public BizConcurrencyExecutor(@NonNull ThreadType threadType, @NonNull CoreThreadPool threadPool, @NonNull SubThreadBiz subThreadBiz, @NonNull String logTag, int maxConcurrency, byte bizMaxConcurrency) {
        super(threadType, threadPool, subThreadBiz, logTag, maxConcurrency, false);
        this.bizMaxConcurrency = bizMaxConcurrency;
    }

    /**
     * The total limit is not checked again here: one task finished and at most one starts, so the
     * total never rises above its earlier value.
     */
    @Override
    protected void onTaskFinished(@NonNull TaskBase task) {
        ManagedTask next = null;
        synchronized (lock) {
            completedCount++;
            currency--;
            bizRunning[task.getBiz().ordinal()]--;
            // A negative count means a finish had no matching start. It is only logged, not
            // corrected.
            if (currency < 0 || bizRunning[task.getBiz().ordinal()] < 0) {
                Logger.d(logTag, subThreadBiz.getName() + " concurrency:" + currency + task.getBiz() + " bizConcurrency:" + bizRunning[task.getBiz().ordinal()]);
            }
            // take the first waiting task whose biz is still below its own limit
            if (waitingQueue != null && !waitingQueue.isEmpty()) {
                Iterator<ManagedTask> iterator = waitingQueue.iterator();
                while (iterator.hasNext()) {
                    ManagedTask t = iterator.next();
                    if (bizRunning[t.getBiz().ordinal()] < bizMaxConcurrency) {
                        iterator.remove();
                        next = t;
                        break;
                    }
                }
            }
            if (next != null) {
                bizRunning[next.getBiz().ordinal()]++;
                currency++;
            }
        }
        // The task starts outside the lock, with its counts already reserved, so the lock is not
        // held during the pool hand-off.
        if (next != null) {
            threadPool.execute(next);
        }
    }

    @Override
    protected boolean queueIfBusy(@NonNull ManagedTask task) {
        synchronized (lock) {
            enqueueCount++;
            // For example, with limits 12 and 6, a seventh task of a biz that already has 6
            // running is queued even when only 6 run in total, while a task of another biz starts.
            if (currency < maxConcurrency && bizRunning[task.getBiz().ordinal()] < bizMaxConcurrency) {
                currency++;
                bizRunning[task.getBiz().ordinal()]++;
                return false;
            }
            Logger.i(logTag, task.getName() + " shouldWait currency:" + currency + ",bizConcurrency:" + bizRunning[task.getBiz().ordinal()]);
            if (waitingQueue == null) {
                waitingQueue = new LinkedList<>();
            }
            waitingQueue.offer(task);
            return true;
        }
    }
}
