/*
 * FIFO queue of PendingPost nodes linked through their next field, with every method synchronized
 * on the queue so posting threads and the delivery thread can share it. enqueue appends at the
 * tail and wakes waiters, poll takes from the head, and waitAndPoll blocks for at most the given
 * milliseconds when empty.
 */
package eventbus;

import androidx.annotation.Nullable;

import log.Logger;

final class PendingPostQueue {
    @Nullable
    private PendingPost head;
    @Nullable
    private PendingPost tail;

    synchronized void enqueue(PendingPost pendingPost) {
        if (null == pendingPost) {
            Logger.d("PendingPostQueue", "null cannot be enqueued");
            return;
        }

        if (tail != null) {
            tail.next = pendingPost;
            tail = pendingPost;
        } else if (head == null) {
            head = tail = pendingPost;
        } else {
            Logger.d("PendingPostQueue", "Head present, but no tail");
            return;
        }

        this.notifyAll();
    }

    synchronized PendingPost poll() {
        PendingPost pp = head;
        if (head != null) {
            head = head.next;
            // Clearing tail with the last node keeps head and tail both null or both set.
            if (head == null) {tail = null;}
        }
        return pp;
    }

    synchronized PendingPost waitAndPoll(int maxMillisToWait) throws InterruptedException {
        if (head == null) {
            // The wait runs once rather than in a loop, so the following poll can still return
            // null.
            this.wait(maxMillisToWait);
        }
        return poll();
    }
}
