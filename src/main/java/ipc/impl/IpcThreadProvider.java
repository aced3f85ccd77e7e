/*
 * Supplies the executors the IPC invoker posts work to: one lazily created worker poster shared by
 * all callers, a new main poster per call, and per-process posters. The per-process posters run
 * tasks on a bind-service sub-thread and report each task's queue wait.
 */
package ipc.impl;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.ipc3.HandlerProvider;

import executor.TaskExecutor;

import ipc.support.IpcAppStatus;

import stats.StatsBuilder;

import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class IpcThreadProvider implements HandlerProvider {
    /**
     * Volatile so the double-checked creation in getBackgroundPoster publishes a fully built
     * poster to other threads.
     */
    volatile TaskExecutor workerExecutor;

    @Override
    @NonNull
    public TaskExecutor getBackgroundPoster() {
        if (workerExecutor == null) {
            synchronized (this) {
                // Checked again under the lock so racing callers create only one poster.
                if (workerExecutor == null) {
                    workerExecutor = new NamedPoster(
                            "IPCInvoker#Worker",
                            ThreadPool.getInstance().getBizHandlerOrCreate(ThreadBiz.BS, true)
                    );
                }
            }
        }
        return workerExecutor;
    }

    @Override
    @NonNull
    public TaskExecutor getMainPoster() {
        // Builds a new wrapper around the shared BS thread on every call, since nothing is cached.
        return new NamedPoster(
                "IPCInvoker#Main",
                ThreadPool.getInstance().getBizThread(ThreadBiz.BS)
        );
    }

    @Override
    @NonNull
    public HandlerProvider.Poster getProcessPoster(@NonNull String processName) {
        return task -> postToBindService(processName, task);
    }

    private static void reportThreadSwitchTime(long costTime, StatsBuilder builder) {
        builder.put("moduleId", "threadSwitchingTime")
                .put("subType", "bindService")
                .put("isForeground", IpcAppStatus.isAppForeground() ? "1" : "0")
                .put("exp", "")
                .putLong("costTime", costTime)
                .send();
    }

    private static void runAndReportSwitch(long enqueueTime, Runnable run) {
        // Measured before run, so it covers only the wait from enqueue to start. If run throws, no
        // report is sent.
        long costTime = SystemClock.elapsedRealtime() - enqueueTime;
        run.run();
        StatsBuilder.report(10679L, builder -> {
            reportThreadSwitchTime(costTime, builder);
        });
    }

    private static boolean postToBindService(String tag, Runnable run) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        ThreadPool.getInstance().executeSubTask(SubThreadBiz.IPCInvokerBindService, tag,
                () -> runAndReportSwitch(elapsedRealtime, run),
                true);
        // Returns true without checking whether executeSubTask accepted the task.
        return true;
    }

    private static final class NamedPoster implements TaskExecutor {
        final String name;
        final HandlerWrapper pool;

        NamedPoster(String name, HandlerWrapper pool) {
            this.name = name;
            this.pool = pool;
        }

        @Override
        public boolean post(@NonNull Runnable task) {
            // Tags the task with this poster's name and returns the handler's own post result.
            return pool.post(name, task);
        }
    }
}
