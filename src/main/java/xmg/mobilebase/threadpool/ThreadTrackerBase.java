/*
 * Abstract base for task submitters that also receive thread errors: onThreadError records the
 * failing task's name and task name against the thread id via ThreadUtils.postTask, onError
 * ignores the task, and the deprecated acceptTask refuses every task.
 */
package xmg.mobilebase.threadpool;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicInteger;

import app.threadpool.task.TaskBase;

public abstract class ThreadTrackerBase implements TaskSubmitter, ThreadErrorListener {
    @NonNull
    protected final AtomicInteger activeCount = new AtomicInteger(0);

    @Override
    public void onThreadError(@NonNull Thread thread, @NonNull TaskBase task) {
        ThreadUtils.postTask(thread.getId(), task.getName(), task.getTaskName());
    }

    @Override
    public void onError(@NonNull TaskBase runnable) {
    }

    @Deprecated
    public boolean acceptTask(@NonNull ThreadBiz bizCode, @NonNull String name, @NonNull BizRunnable runnable) {
        return false;
    }
}
