/*
 * Hands out upload work to shared thread pools and caps concurrent uploads with a counter. init
 * must run before execute, which uses the sub-executor that init stores, while
 * executeParallelPartTask goes straight to the global pool. Each true from tryAcquire should be
 * paired with one release, and the single instance comes from getInstance.
 */
package app.upload4;

import log.Logger;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadExecutor;
import xmg.mobilebase.threadpool.ThreadPool;

public class GalerieThreadManager {
    private ThreadExecutor threadPool;

    private int activeCount = 0;

    private final Object lock = new Object();

    public void init() {
        this.threadPool = ThreadPool.getInstance().getSubExecutor(SubThreadBiz.GalerieUpload);
        Logger.info("Galerie.Upload.GalerieThreadManager", "GalerieThreadManager init");
    }

    /**
     * Grants at most two slots at once under the lock: with activeCount at 2 it returns false and
     * leaves the count unchanged.
     */
    public boolean tryAcquire() {
        synchronized (this.lock) {
            int count = this.activeCount;
            if (count >= 2) {
                return false;
            }
            this.activeCount = count + 1;
            return true;
        }
    }

    public void release() {
        synchronized (this.lock) {
            this.activeCount--;
        }
    }

    private static class SingletonHolder {
        private static final GalerieThreadManager instance = new GalerieThreadManager();
    }

    public static GalerieThreadManager getInstance() {
        return SingletonHolder.instance;
    }

    public void executeParallelPartTask(Runnable runnable) {
        ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.GaleriePartTask, "GalerieThreadManager#executeParallelPartTask", runnable);
    }

    public void execute(String name, Runnable runnable) {
        this.threadPool.execute(name, runnable);
    }
}
