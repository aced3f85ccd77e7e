/*
 * Creates two handler threads when the class loads, one for events and one for event database
 * work. It exposes a handler bound to the looper of each thread.
 */
package app.threads;

import android.os.HandlerThread;

import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class ThreadPools {
    private static final HandlerWrapper eventThreadPool;
    private static final HandlerWrapper eventDbThreadPool;

    static {
        // 初始化事件线程池
        HandlerThread handlerThreadEvent =
                ThreadPool.getInstance().getHandlerThreadFlagged(SubThreadBiz.Event, true);

        HandlerThread handlerThreadDb =
                ThreadPool.getInstance().getHandlerThreadFlagged(SubThreadBiz.EventDB, true);

        // Each wrapper is built on its own thread's looper, so tasks posted through one are queued
        // on that thread and do not wait behind the other thread's work.
        eventThreadPool = ThreadPool.getInstance().
                getLooperHandler(ThreadBiz.CS, handlerThreadEvent.getLooper(), true);
        eventDbThreadPool = ThreadPool.getInstance().
                getLooperHandler(ThreadBiz.CS, handlerThreadDb.getLooper(), true);
    }


    public static HandlerWrapper getEventDbThreadPool() {
        return eventDbThreadPool;
    }

    public static HandlerWrapper getEventThreadPool() {
        return eventThreadPool;
    }
}
