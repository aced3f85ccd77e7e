/*
 * Builds a pool whose queue accepts a task only when an idle worker is already waiting for one, so
 * the pool adds threads for new work until it reaches its maximum and queues work only after that.
 * Past the maximum, the rejection handler moves the task into that same queue, or logs and drops
 * it once the pool is shut down. createExecutor runs from the constructor, so the three size
 * fields are assigned before it reads them.
 */
package xmg.mobilebase.threadpool.v2.executor;

import androidx.annotation.NonNull;

import log.Logger;

import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pool.QueuedThreadPool;

import xmg.mobilebase.threadpool.BaseExecutor;

public class QueueLastExecutor extends BaseExecutor {
    private int corePoolSize;
    private int maximumPoolSize;
    private long keepAliveSeconds;
    @NonNull
    protected QueuedThreadPool threadPool;

    public QueueLastExecutor(int corePoolSize, int maximumPoolSize, long keepAliveSeconds) {
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.keepAliveSeconds = keepAliveSeconds;
        this.createExecutor();
    }

    protected void createExecutor() {
        // Only hands a task to an idle thread, so the pool grows up to its maximum before tasks are queued
        final LinkedTransferQueue<Runnable> queue = new LinkedTransferQueue<Runnable>() {
            @Override
            public boolean offer(Runnable runnable) {
                // tryTransfer returns false without enqueuing when no worker is waiting, which
                // makes the pool treat the queue as full.
                return this.tryTransfer(runnable);
            }
        };

        this.threadPool = new QueuedThreadPool(
                this.corePoolSize,
                this.maximumPoolSize,
                this.keepAliveSeconds,
                TimeUnit.SECONDS,
                queue);

        // Tasks rejected by a saturated pool are queued instead of dropped
        this.threadPool.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
                if (threadPoolExecutor.isShutdown()) {
                    Logger.warn("QueueLastExecutor", this + "is shutdown,so rejectedExecution:" + runnable);
                } else {
                    // LinkedTransferQueue is unbounded, so put never blocks here.
                    queue.put(runnable);
                }

            }
        });
        threadPool.setOwner(this);
        Logger.i("QueueLastExecutor", "createExecutor corePoolSize:" + corePoolSize + ",maximumPoolSize:" + maximumPoolSize);

    }
}
