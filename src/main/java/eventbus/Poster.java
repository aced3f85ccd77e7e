package eventbus;

import app.message.Message2;
import app.message.MessageReceiver;

/**
 * Queues a message for a receiver and delivers it on the poster's own thread.
 */
public interface Poster {

    void enqueue(MessageReceiver receiver, Message2 message);
}
