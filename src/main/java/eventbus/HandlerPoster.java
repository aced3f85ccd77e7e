/*
 * Delivers queued messages on the thread of the HandlerWrapper given to setHandler. Each
 * handleMessage call works through the queue until it is empty or one tick's time budget is spent,
 * so a long backlog does not hold the handler thread. enqueue sends a handler message only when no
 * pass is scheduled. Until setHandler is called, enqueue only adds to the queue.
 */
package eventbus;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.message.Message2;
import app.message.MessageReceiver;
import log.Logger;
import xmg.mobilebase.threadpool.HandlerWrapper;

public  class HandlerPoster implements Handler.Callback, Poster   {
    @Nullable
    private HandlerWrapper handler;
    private final PendingPostQueue queue;
    /**
     * The time budget in uptime milliseconds for one handleMessage pass, after which the rest of
     * the queue waits for a reposted message.
     */
    private final int maxMillisInOneTick;
    private boolean scheduled;

    public HandlerPoster(int maxMillisInOneTick) {
        this.maxMillisInOneTick = maxMillisInOneTick;
        this.queue = new PendingPostQueue();
    }

    public void enqueue(MessageReceiver receiver, Message2 message) {
        PendingPost pendingPost = PendingPost.obtain(receiver, message);
        synchronized (this) {
            queue.enqueue(pendingPost);
            if (!this.scheduled) {
                this.scheduled = true;
                if (null != this.handler && !this.handler.sendNamedEmptyMessage("HandlerPoster#enqueue", message.name, 0)) {
                    Logger.d("HandlerPoster", "Could not send handler message");
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean rescheduled = false;

        try {
            long started = SystemClock.uptimeMillis();
            do {
                // A first poll without the lock keeps the usual path cheap. The locked re-poll
                // before clearing scheduled stops a concurrent enqueue from being left without a
                // handler message.
                PendingPost pendingPost = queue.poll();
                if (pendingPost == null) {
                    synchronized (this) {
                        pendingPost = queue.poll();
                        if (pendingPost == null) {
                            scheduled = false;
                            return true;
                        }
                    }
                }
                // The name is read before deliver because deliver recycles the pending post, which
                // clears its message.
                String messageName = pendingPost.message.name;
                deliver(pendingPost);
                // For example, with a budget of 10, a start of 100 and a current time of 110, 110
                // - 100 < 10 is false, so the pass reposts itself and ends.
                if (!(SystemClock.uptimeMillis() - started < this.maxMillisInOneTick)) {
                    if (this.handler != null) {
                        Logger.i("HandlerPoster", "rescheduled message, message name:" + messageName);
                        handler.sendNamedEmptyMessage("HandlerPoster#handleMessage", messageName, 0);
                    }
                    rescheduled = true;
                    break;
                }
            } while (true);

        } finally {
            // The flag stays true only after a repost. An exception from delivery clears it, so
            // the next enqueue sends a new message.
            scheduled = rescheduled;
        }
        return true;
    }

    public void deliver(PendingPost pendingPost){
        EventDispatcher2.invokeSubscriber(this, pendingPost);
    }

    public void setHandler(@NonNull  HandlerWrapper handler) {
        this.handler = handler;
    }

}
