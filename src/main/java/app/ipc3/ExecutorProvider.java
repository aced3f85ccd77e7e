/*
 * Supplies the Executor to use for a given IPC client name.
 */
package app.ipc3;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * 链接监听执行器
 *
 */
public interface ExecutorProvider {
    @NonNull
    Executor getExecutor(@NonNull String clientName);
}
