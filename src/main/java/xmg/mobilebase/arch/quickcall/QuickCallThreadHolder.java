/*
 * Lazily creates, once per process, the HandlerWrapper that QuickCall work such as delayed reports
 * is posted to, bound to the looper of a dedicated sub handler thread from ThreadPool.
 */
package xmg.mobilebase.arch.quickcall;

import android.os.HandlerThread;

import androidx.annotation.NonNull;

import xmg.mobilebase.threadpool.HandlerBuilder;
import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class QuickCallThreadHolder {

    private static volatile HandlerWrapper threadExecutor;

    @NonNull
    public static HandlerWrapper getThreadExecutor() {
        // Double-checked locking on the volatile field lets concurrent first callers build only
        // one wrapper.
        if (threadExecutor == null) {
            synchronized (QuickCallThreadHolder.class) {
                if (threadExecutor == null) {
                    HandlerThread handlerThread = ThreadPool.getInstance().getSubHandlerThread(SubThreadBiz.QuickCall);
                    threadExecutor = HandlerBuilder.ofLooper(ThreadBiz.Network, handlerThread.getLooper()).create();
                }
            }
        }
        return threadExecutor;
    }

}
