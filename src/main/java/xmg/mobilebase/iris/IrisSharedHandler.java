/*
 * Lazily built singleton that gives the Iris code one dedicated worker thread. post and
 * postDelayed queue runnables on a handler bound to the looper of a sub thread from ThreadPool, so
 * work posted here runs one item at a time on that thread. postToMain goes instead to the network
 * handler that ThreadPool returns from getMainBizHandler.
 */
package xmg.mobilebase.iris;

import android.os.HandlerThread;

import androidx.annotation.NonNull;

import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 *  处理内部业务的共享任务处理器
 */
public class IrisSharedHandler {
    private final HandlerWrapper workerHandler;
    private final HandlerWrapper networkExecutor;
    private static volatile IrisSharedHandler instance;
    /**
     * Creates the sub thread and binds workerHandler to its looper, so every instance built starts
     * its own thread.
     */
    public IrisSharedHandler() {
        networkExecutor = ThreadPool.getInstance().getMainBizHandler(ThreadBiz.Network);
        HandlerThread handlerThread = ThreadPool.getInstance().createSubThread(SubThreadBiz.IrisWorker, IrisSharedHandler.class.getName());
        workerHandler = ThreadPool.getInstance().getLooperBizHandler(ThreadBiz.Network, handlerThread.getLooper());

        IrisLogger.info("Iris.SharedHandler", "SharedHandler start.");
    }

    @NonNull
    public static IrisSharedHandler getInstance() {
        // Double-checked on a volatile field, so calls through this method get a single instance
        // and therefore a single worker thread.
        if (instance == null) {
            synchronized (IrisSharedHandler.class) {
                if (instance == null) {
                    instance = new IrisSharedHandler();
                }
            }
        }

        return instance;
    }

    public boolean post(@NonNull Runnable r) {
        return workerHandler.post("IrisSharedHandler#post", r);
    }

    public boolean postDelayed(@NonNull Runnable r, long delayMillis) {
        return workerHandler.postDelayed("IrisSharedHandler#postDelayed", r, delayMillis);
    }

    public boolean postToMain(@NonNull Runnable r) {
        return networkExecutor.post("IrisSharedHandler#postToMain", r);
    }
}
