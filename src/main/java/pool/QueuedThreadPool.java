package pool;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.thread.NamedThreadFactory;

/**
 * A ThreadPoolExecutor whose threads are named after the executor that owns it.
 */
public class QueuedThreadPool extends ThreadPoolExecutor {

    public QueuedThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                            @NonNull TimeUnit unit, @NonNull BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    /**
     * Threads started after this call are named "<owner class>-<n>".
     */
    public void setOwner(@NonNull Object owner) {
        setThreadFactory(new NamedThreadFactory(owner.getClass().getSimpleName()));
    }
}
