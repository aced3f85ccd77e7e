package executor;

import androidx.annotation.NonNull;

/**
 * A poster that runs tasks on its own thread; the IPC invoker gets one for the main and one for
 * the background side (app.ipc3.HandlerProvider).
 */
public interface TaskExecutor {

    /**
     * @return whether the task was accepted.
     */
    boolean post(@NonNull Runnable task);
}
