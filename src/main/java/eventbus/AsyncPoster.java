package eventbus;

import app.message.Message2;
import app.message.MessageCenter;
import app.message.MessageReceiver;
import log.Logger;
import xmg.mobilebase.threadpool.ThreadBiz;

/**
 * Delivers each post in its own task on the bus's executor, so posts may run in parallel.
 */
public final class AsyncPoster implements Runnable, Poster {

    private final PendingPostQueue queue;
    private final MessageCenter bus;

    public AsyncPoster(MessageCenter bus) {
        this.queue = new PendingPostQueue();
        this.bus = bus;
    }

    @Override
    public void enqueue(MessageReceiver receiver, Message2 message) {
        PendingPost pendingPost = PendingPost.obtain(receiver, message);
        queue.enqueue(pendingPost);
        bus.getExecutor().submit(ThreadBiz.HX, "AsyncPoster#enqueue", this);
    }

    @Override
    public void run() {
        // One task per post, so each run takes exactly one.
        PendingPost pendingPost = queue.poll();
        if (pendingPost == null) {
            Logger.e("AsyncPoster", "No pending post available");
            return;
        }
        EventDispatcher2.invokeSubscriber(this, pendingPost);
    }
}
