/*
 * Limits how many non-block tasks of each sub-thread biz run at once, and hands a freed slot to
 * the next queued task. A static table holds the ceiling for each biz. Each instance keeps running
 * counts and pending queues, both indexed by biz ordinal and guarded by one lock. When a task
 * ends, onTaskEnd releases its slot; if a record is waiting, it reclaims the slot for that record
 * and passes it to ThreadPoolImpl.runNonBlockTask.
 */
package xmg.mobilebase.threadpool;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.util.Queue;

import log.Logger;

/**
 * Counts running non-block tasks per sub-thread biz and starts a queued task when one ends.
 */
public class NonBlockTaskScheduler {

    /**
     * Ceiling per biz, indexed by ordinal; any biz not set in the static block keeps 0. The values
     * are bytes, so each ceiling must stay at or below 127.
     */
    @NonNull
    private static final byte[] maxConcurrency = new byte[SubThreadBiz.values().length];

    static {
        maxConcurrency[SubThreadBiz.RequestImei.ordinal()] = 1;
        maxConcurrency[SubThreadBiz.StartUpSingle.ordinal()] = 1;
        maxConcurrency[SubThreadBiz.InitMeco.ordinal()] = 1;
        maxConcurrency[SubThreadBiz.ChatSyncTask.ordinal()] = 1;
        maxConcurrency[SubThreadBiz.ChatMSQueue.ordinal()] = 1;
        maxConcurrency[SubThreadBiz.Au.ordinal()] = 1;
        maxConcurrency[SubThreadBiz.LiveAPM.ordinal()] = 1;
        maxConcurrency[SubThreadBiz.MarketPush.ordinal()] = 1;
        maxConcurrency[SubThreadBiz.PxqCommon.ordinal()] = 1;
        maxConcurrency[SubThreadBiz.JsApiWorker.ordinal()] = 1;
        maxConcurrency[SubThreadBiz.EffectDownload.ordinal()] = 1;
        maxConcurrency[SubThreadBiz.IPCInvokerBindService.ordinal()] = 1;
        maxConcurrency[SubThreadBiz.EffectNativeMonitor.ordinal()] = 1;

        maxConcurrency[SubThreadBiz.PlayerSdk.ordinal()] = 3;
        maxConcurrency[SubThreadBiz.GaleriePartTask.ordinal()] = 6;

        maxConcurrency[SubThreadBiz.Test.ordinal()] = 8;
        maxConcurrency[SubThreadBiz.PlayerRelease.ordinal()] = 8;

        maxConcurrency[SubThreadBiz.PapmWorker.ordinal()] = 16;

    }

    @NonNull
    private final Object lock = new Object();

    /**
     * Live task count per biz ordinal; onTaskEnd reads and writes it only inside
     * synchronized(lock).
     */
    @NonNull
    private final byte [] runningCounts = new byte[SubThreadBiz.values().length];

    /**
     * Waiting TaskRecords keyed by biz ordinal; a biz with no entry gives null from get, which the
     * poll step checks for.
     */
    @NonNull
    private final SparseArray<Queue<TaskRecord>> pendingQueues = new SparseArray<>(0);

    @NonNull
    private final ThreadPoolImpl executor;

    NonBlockTaskScheduler(@NonNull ThreadPoolImpl executor) {
        this.executor = executor;
    }



    public void onTaskEnd(@NonNull SubThreadBiz threadBiz) {

        Logger.trace("TP.NBM", "onBizEndExecute " + threadBiz.name());
        TaskRecord record = null;


        synchronized (lock) {
            runningCounts[threadBiz.ordinal()]--;

            // A negative count means more ends than starts were reported for this biz; it is only
            // logged, never corrected.
            if (runningCounts[threadBiz.ordinal()] < 0) {
                Logger.d("TP.NBM", threadBiz.getName() + " " + "concurrency:" + runningCounts[threadBiz.ordinal()]);
            }

            Queue<TaskRecord> pendingQueue = pendingQueues.get(threadBiz.ordinal());
            if (pendingQueue != null) record = pendingQueue.poll();

            // The slot just freed goes straight to the dequeued record, so the count returns to
            // its earlier value, e.g. 1 drops to 0 and goes back to 1.
            if (record != null) {
                runningCounts[threadBiz.ordinal()]++;
            }

        }

        // Dispatch happens after the synchronized block, so the executor call runs without holding
        // lock.
        if (record != null) {
            Logger.notice("TP.NBM", "onBizEndExecute and runNonBlockTaskImmediately:" + record.name);
            executor.runNonBlockTask(record.threadBiz, record.name, record.runnable,
                    record.urgent);
        }
    }


    /**
     * Holds everything needed to replay a deferred runNonBlockTask call.
     */
    static class TaskRecord {
        @NonNull
        SubThreadBiz threadBiz;
        @NonNull
        String name;
        @NonNull
        Runnable runnable;
        long startTime;
        boolean urgent;



        @Override
        public @NonNull
        String toString() {
            return "TaskRecord{" +
                    "threadBiz=" + threadBiz +
                    ", name='" + name + '\'' +
                    ", r=" + runnable +
                    ", tart=" + startTime +
                    '}';
        }

    }


}
