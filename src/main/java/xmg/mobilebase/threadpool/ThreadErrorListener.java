/*
 * Callback told when a task fails and, in the second form, on which thread it failed.
 */
package xmg.mobilebase.threadpool;

import androidx.annotation.NonNull;

import app.threadpool.task.TaskBase;

public interface ThreadErrorListener {
    void onError(@NonNull TaskBase task);

    void onThreadError(@NonNull Thread thread, @NonNull TaskBase task);
}
