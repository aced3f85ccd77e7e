package eventbus;

import app.message.Message2;
import app.message.MessageReceiver;

/**
 * Recycles a pending post and hands its message to the receiver.
 */
public final class EventDispatcher2 {

    public static void invokeSubscriber(Poster poster, PendingPost pendingPost) {
        Message2 s = pendingPost.message;
        MessageReceiver f = pendingPost.receiver;
        // Fields are read first because recycling may reset them before the receiver runs.
        PendingPost.recycle(pendingPost);
        f.receive(s);
    }
}
