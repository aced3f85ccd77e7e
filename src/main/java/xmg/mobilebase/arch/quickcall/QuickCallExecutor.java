/*
 * Holds one lazily created thread pool, reached through a lazily created singleton, on which
 * executeWithTimeout runs a blocking request while its caller waits with a time limit.
 */
package xmg.mobilebase.arch.quickcall;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;

/**
 * 默认Executor
 */
@Deprecated
public class QuickCallExecutor {

    @NonNull
    public static QuickCallExecutor getInstance() {
        // Double-checked locking; the volatile field makes the published instance visible to other
        // threads.
        if (instance == null) {
            synchronized (QuickCallExecutor.class) {
                if (instance == null) {
                    instance = new QuickCallExecutor();
                }
            }
        }
        return instance;
    }

    /**
     * 同步执行带超时的请求时使用的线程池
     * @return
     */
    @NonNull
    public synchronized ExecutorService getExecutor() {
        if (executor == null) {
            // No core threads and a SynchronousQueue, so each task goes to an idle thread or a new
            // one without queuing. Idle threads end after 60 seconds, and the threads are
            // non-daemon.
            executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L,
                    TimeUnit.SECONDS, new SynchronousQueue(),
                    Util.threadFactory("Network#QuickCall-Dispather", false));
        }
        return executor;
    }

    private QuickCallExecutor() {
    }

    private static volatile QuickCallExecutor instance = null;

    private ExecutorService executor;
}
