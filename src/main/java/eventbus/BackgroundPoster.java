/*
 * Queues messages for receivers and delivers them one after another on a worker submitted to the
 * bus executor. enqueue adds a pooled PendingPost and submits this runnable only when no worker is
 * already scheduled. run drains the queue and clears the scheduled flag when it stops. Both steps
 * touch the flag while holding this object's lock.
 */
package eventbus;

import app.message.Message2;
import app.message.MessageCenter;
import app.message.MessageReceiver;
import log.Logger;
import xmg.mobilebase.threadpool.ThreadBiz;

public final class BackgroundPoster implements Runnable, Poster {

    private final PendingPostQueue queue;
    private final MessageCenter bus;

    /**
     * True while a worker is submitted or running, so that bursts of enqueue calls share one
     * worker.
     */
    private volatile boolean scheduled;

    public BackgroundPoster(MessageCenter bus) {
        this.queue = new PendingPostQueue();
        this.bus = bus;
    }

    public void enqueue(MessageReceiver receiver, Message2 message) {
        PendingPost pendingPost = PendingPost.obtain(receiver, message);

        synchronized (this) {
            queue.enqueue(pendingPost);
            // Queueing and checking the flag under one lock means a post added just as the worker
            // finds the queue empty still gets a worker.
            if (!scheduled) {
                scheduled = true;
                bus.getExecutor().submit(ThreadBiz.HX, "BackgroundPoster#enqueue", this);
            }
        }
    }

    @Override
    public void run() {
        boolean idle = false;
        try {
            try {
                while (true) {
                    PendingPost pendingPost = queue.waitAndPoll(1000);

                    // The timed wait came back empty. Polling again under the lock closes the race
                    // with enqueue before the flag is cleared.
                    if (null == pendingPost) {
                        synchronized (this) {
                            pendingPost = queue.poll();
                            if (null == pendingPost) {
                                scheduled = false;
                                idle = true;
                                return;
                            }
                        }
                    }
                    deliver(pendingPost);
                }
            } catch (InterruptedException e) {
                Logger.logThrowable(Thread.currentThread().getName() + " was interruppted", e);
            }
        } finally {
            // Leaving by interrupt or by an exception from delivery also clears the flag, so the
            // next enqueue submits a new worker.
            if (!idle) {
                scheduled = false;
            }
        }
    }

    public void deliver(PendingPost pendingPost){
        EventDispatcher2.invokeSubscriber(this, pendingPost);
    }
}
