/*
 * Supplies task executors for main-thread and background work, plus a poster that queues Runnables
 * for a named process.
 */
package app.ipc3;

import androidx.annotation.NonNull;

import executor.TaskExecutor;

/**
 * 线程提供器
 *
 */
public interface HandlerProvider {
    @NonNull
    TaskExecutor getMainPoster();

    @NonNull
    TaskExecutor getBackgroundPoster();

    @NonNull
    Poster getProcessPoster(@NonNull String processName);

    interface Poster {
        boolean post(@NonNull Runnable r);
    }
}
