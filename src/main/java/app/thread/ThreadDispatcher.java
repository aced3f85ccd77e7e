/*
 * Hands a named runnable to the shared thread pool under the BS business tag, through executeTask
 * when background is true and runTask otherwise.
 */
package app.thread;

import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public abstract class ThreadDispatcher {
    public void dispatch(boolean background, Runnable runnable, String name) {
        if (background) {
            ThreadPool.getInstance().executeTask(ThreadBiz.BS, name, runnable);
        } else {
            ThreadPool.getInstance().runTask(ThreadBiz.BS, name, runnable);
        }
    }
}
