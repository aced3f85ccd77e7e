/*
 * Contract for running a Runnable under a name, either fire-and-forget through execute or through
 * submit, which returns a Future.
 */
package xmg.mobilebase.threadpool;

import androidx.annotation.NonNull;

import java.util.concurrent.Future;

public interface ThreadExecutor {

    void execute(@NonNull String name, @NonNull Runnable task);

    @NonNull
    Future<?> submit(@NonNull String name, @NonNull Runnable task);

    void shutdown();

    /**
     * Both hooks take a non-null Object parameter, so implementations must cast it.
     */
    interface ExecutionCallback {

        void onStart(@NonNull Object param);

        void onEnd(@NonNull Object param);
    }
}
