/*
 * Adapts a Runnable to the pool's ThreadTask so IPC work can be submitted with execute4. run hands
 * the wrapped command to IpcInitDelegate.runTask, which executes it inline.
 */
package app.ipc;

import xmg.mobilebase.threadpool.TaskUtils;
import xmg.mobilebase.threadpool.ThreadGuard;
import xmg.mobilebase.threadpool.ThreadTask;

public final class RunnableTask implements ThreadTask {

    public final Runnable task;

    public RunnableTask(Runnable task) {
        this.task = task;
    }

    @Override
    public boolean isUrgent() {
        // Leaves the urgency decision for this task to ThreadGuard.
        return ThreadGuard.accept(this);
    }

    @Override
    public final void run() {
        IpcInitDelegate.runTask(this.task);
    }

    @Override
    public String getTaskName() {
        return TaskUtils.findTaskName(this);
    }
}
