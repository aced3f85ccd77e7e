package reactive.queue;

import io.reactivex.internal.fuseable.QueueFuseable;

import org.reactivestreams.Subscription;

/**
 * Combines QueueFuseable with a reactive-streams Subscription and declares no members.
 */
public interface ConditionalQueueSubscriber<T> extends QueueFuseable<T>, Subscription {

}
