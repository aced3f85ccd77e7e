package eventbus;

import app.message.Message2;
import app.message.MessageReceiver;

/**
 * Recycles a pending post and hands its message to the receiver.
 */
public final class EventDispatcher2 {

    public static void invokeSubscriber(Poster poster, PendingPost pendingPost) {
        Message2 message = pendingPost.message;
        MessageReceiver receiver = pendingPost.receiver;
        // Fields are read first because recycling may reset them before the receiver runs.
        PendingPost.recycle(pendingPost);
        receiver.receive(message);
    }
}
