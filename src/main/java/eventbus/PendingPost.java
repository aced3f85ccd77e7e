/*
 * Pairs a receiver with its message as a node of PendingPostQueue's singly linked list, reused
 * through an object pool. obtain takes a node from the pool and fills it, recycle returns it, and
 * reset clears all three fields so a pooled node keeps no stale message, receiver or link.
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
            pendingPost.subscription = null;
            pendingPost.event = null;
            pendingPost.next = null;
        }
    };

    MessageReceiver event;
    Message2 subscription;
    PendingPost next;

    static PendingPost obtain(MessageReceiver event, Message2 subscription) {
        PendingPost pendingPost = pool.acquire();
        pendingPost.subscription = subscription;
        pendingPost.event = event;
        return pendingPost;
    }

    static void recycle(PendingPost pendingPost) {
        pool.release(pendingPost);
    }

}
