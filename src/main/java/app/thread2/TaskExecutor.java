/*
 * Process-wide, lazily created holder of background execution: a work HandlerThread, a pool of up
 * to 16 threads, a logger HandlerThread, a main-thread Handler and HandlerThreads looked up by
 * name. post and postDelayed schedule a wrapper on the work thread, which moves the task into the
 * pool, so the work thread only handles timing. pendingTasks maps each posted task to its wrapper
 * until the wrapper runs.
 */
package app.thread2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private static volatile TaskExecutor instance;

    /**
     * Double-checked locking: the volatile read skips the lock once an instance exists, and the
     * check inside the lock keeps two first callers from each creating one.
     */
    public static TaskExecutor getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (TaskExecutor.class) {
            if (instance == null) {
                instance = new TaskExecutor();
            }
            return instance;
        }
    }

    /**
     * Keyed by the caller's task; posting the same task twice replaces its entry with the newer
     * wrapper, though both wrappers still run, and each removes the key when it fires.
     */
    private Map<Runnable, Runnable> pendingTasks = new ConcurrentHashMap<>();
    private final HandlerThread workThread;
    private final Handler workHandler;
    private volatile ThreadPoolExecutor pool;
    private final Handler loggerHandler;

    private final ConcurrentHashMap<String, HandlerThread> namedThreads;

    private final Handler mainHandler;

    private TaskExecutor() {
        workThread = new HandlerThread("Papm#WorkThread", Process.THREAD_PRIORITY_BACKGROUND);
        workThread.start();
        workHandler = new Handler(workThread.getLooper());

        namedThreads = new ConcurrentHashMap<>();

        mainHandler = new Handler(Looper.getMainLooper());

        // No core threads, a 60 s idle timeout and a SynchronousQueue with no capacity: each task
        // goes to an idle thread or a new one up to 16, and beyond that DiscardPolicy drops it
        // without an error.
        pool = new ThreadPoolExecutor(0, 16,
                60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new PoolThreadFactory(), new ThreadPoolExecutor.DiscardPolicy());

        final HandlerThread loggerThread = new HandlerThread("Papm#Logger", 5);
        loggerThread.start();
        loggerHandler = new Handler(loggerThread.getLooper());
    }

    public synchronized @NonNull
    HandlerThread getNamedThread(@Nullable String threadName) {
        // Null or empty names share the work thread; otherwise one thread per name is started and
        // kept in the map, and the synchronized method stops two callers from starting two for one
        // name.
        if (TextUtils.isEmpty(threadName)) return workThread;
        HandlerThread thread = namedThreads.get(threadName);
        if (thread == null) {
            thread = new HandlerThread("Papm#HandlerThread_ " + threadName);
            thread.start();
            namedThreads.put(threadName, thread);
        }
        return thread;
    }

    public void post(@Nullable final Runnable task) {
        if (task == null) return;

        // Runs on the work thread only to clear the entry and move the task into the pool.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                pendingTasks.remove(task);
                execute(task);
            }
        };
        pendingTasks.put(task, r);
        workHandler.post(r);
    }

    public void postDelayed(@Nullable final Runnable task, long delay) {
        if (task == null) return;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                pendingTasks.remove(task);
                execute(task);
            }
        };
        pendingTasks.put(task, r);
        workHandler.postDelayed(r, delay);
    }

    public void execute(@Nullable Runnable runnable) {
        if (runnable == null) return;
        // When all 16 pool threads are busy the task is dropped by the discard policy.
        pool.execute(runnable);
    }

    public Handler getLoggerHandler() {
        return loggerHandler;
    }

    @NonNull
    public Handler getMainHandler() {
        return mainHandler;
    }

    public Handler getWorkHandler() {
        return workHandler;
    }

    @NonNull
    public Handler newHandler(@NonNull Looper looper) {
        return new Handler(looper);
    }

    @NonNull
    public Handler newHandlerWithCallback(@NonNull Looper looper, @NonNull Handler.Callback callback) {
        return new Handler(looper, callback);
    }

    /**
     * Numbers threads from 1 in creation order; newThread is synchronized so concurrent creations
     * never share a number.
     */
    public class PoolThreadFactory implements ThreadFactory {
        private int threadCount = 1;
        @Override
        public synchronized Thread newThread(Runnable runnable) {
            int i = threadCount++;
            Thread t = new Thread(runnable, "Papm#Pool_" + i);
            t.setPriority(Thread.MAX_PRIORITY);
            return t;
        }
    }
}
