package reactive.queue;

import org.reactivestreams.Subscription;

/**
 * Combines AppUtil with a reactive-streams Subscription and declares no members.
 */
public interface ConditionalQueueSubscriber<T> extends AppUtil<T>, Subscription {

}
