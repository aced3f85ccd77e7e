/*
 * Holds a pooled node that pairs a receiver with the message bound for it, plus a next link.
 * obtain fills a pooled instance, and recycle returns it after delivery.
 */
package eventbus;

import app.message.Message2;
import app.message.MessageReceiver;
import pool.ObjectPool;

 final class PendingPost {

    private final static ObjectPool<PendingPost> pool = new ObjectPool<PendingPost>(){

        @Override
        public PendingPost create() {
            return new PendingPost();
        }

        @Override
        public void reset(PendingPost pendingPost) {
            // Clearing every field keeps pooled instances from holding messages, receivers or
            // other nodes, and keeps a reused node from carrying an old link.
            pendingPost.message = null;
            pendingPost.receiver = null;
            pendingPost.next = null;
        }
    };

    MessageReceiver receiver;
    Message2 message;
    PendingPost next;

    static PendingPost obtain(MessageReceiver receiver, Message2 message) {
        PendingPost pendingPost = pool.acquire();
        pendingPost.message = message;
        pendingPost.receiver = receiver;
        return pendingPost;
    }

    static void recycle(PendingPost pendingPost) {
        pool.release(pendingPost);
    }

}
