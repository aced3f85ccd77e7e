/*
 * Base for tasks that also act as a NamedTask, whose urgency TaskUtils judges from the task
 * itself. The constructor is package-private, so only this package can extend it.
 */
package app.threadpool.task;

import androidx.annotation.NonNull;

import xmg.mobilebase.threadpool.NamedTask;
import xmg.mobilebase.threadpool.TaskUtils;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadType;

public abstract class ManagedTask extends TaskBase implements NamedTask {

    ManagedTask() {

    }

    @Override
    public boolean isUrgent() {
        return TaskUtils.isTaskUrgent(this);
    }

    @Override
    protected void init(@NonNull ThreadBiz biz, @NonNull String name, @NonNull ThreadType type) {
        super.init(biz, name, type);
    }
}
