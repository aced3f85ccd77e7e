package xmg.mobilebase.threadpool;

import androidx.annotation.NonNull;

/**
 * Wraps a task together with the sub-thread biz it belongs to.
 */
@Deprecated
public class BizRunnable implements Runnable {
    @NonNull
    private final SubThreadBiz biz;
    @NonNull
    private final Runnable task;

    /**
     * No arguments are checked. The biz is only reported through getBiz.
     */
    public BizRunnable(@NonNull Runnable task, @NonNull SubThreadBiz biz) {
        this.biz = biz;
        this.task = task;
    }

    @NonNull
    public SubThreadBiz getBiz() {
        return biz;
    }

    @Override
    public void run() {
        // Runs on the caller's thread; the biz plays no part here.
        task.run();
    }
}
