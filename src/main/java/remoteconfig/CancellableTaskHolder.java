/*
 * Keeps at most one running Task in an atomic reference, so threads can swap, cancel or clear it
 * without locks. replaceTask asks the current task to cancel in favour of the new one, and starts
 * the new one only after storing it.
 */
package remoteconfig;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicReference;

public class CancellableTaskHolder {

    public interface Task {
        void start(@NonNull CancellableTaskHolder holder);

        boolean cancel(@Nullable Task to);
    }

    private AtomicReference<Task> task = new AtomicReference<>();


    public void clearIfCurrent(Task task) {
        // The compare-and-set is retried only while this task is still the stored one; if another
        // task has replaced it, that task is left alone.
        while (this.task.get() == task) {
            if (this.task.compareAndSet(task, null)) {
                return;
            }
        }
    }

    public void cancelTask() {
        Task old = task.getAndSet(null);
        if (old != null) {
            old.cancel(null);
        }
    }

    public void replaceTask(Task task) {
        Task current;
        do {
            current = this.task.get();
            // If the current task refuses to cancel, the new task is neither stored nor started.
            if (current != null && !current.cancel(task)) {
                return;
            }
        } while (!this.task.compareAndSet(current, task));
        task.start(this);
    }
}
