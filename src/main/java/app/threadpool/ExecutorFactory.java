/*
 * Builds the executors that share one CoreThreadPool. The pool itself does not limit concurrency;
 * each executor enforces its own limits.
 */
package app.threadpool;

import androidx.annotation.NonNull;

import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadExecutor;
import xmg.mobilebase.threadpool.ThreadTrackerBase;
import xmg.mobilebase.threadpool.ThreadType;

public class ExecutorFactory {

    private final CoreThreadPool threadPool;

    public ExecutorFactory(CoreThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    public ThreadTrackerBase createIoExecutor() {
        // Allows 12 IO tasks in total and, per biz, the larger of the core count and 6. For
        // example, 8 cores gives 8 and 4 cores gives 6.
        return new BizConcurrencyExecutor(ThreadType.IoThread, threadPool, SubThreadBiz.ReservedIo, "TP.Io",
                12,
                (byte) Math.max(Runtime.getRuntime().availableProcessors(), 6));
    }

    public ThreadTrackerBase createComputeExecutor() {
        // Allows 8 compute tasks in total and 6 per biz.
        return new BizConcurrencyExecutor(ThreadType.ComputeThread, threadPool, SubThreadBiz.ReservedCompute, "TP.Cmpt",
                8, (byte) 6);
    }

    public ThreadExecutor createSmartExecutor(@NonNull SubThreadBiz subThreadBiz, int maxConcurrence, boolean supportPriority) {
        return new SmartExecutor(ThreadType.NonBlockThread, threadPool, subThreadBiz, "TP.Smart", maxConcurrence, supportPriority);
    }
}
