/*
 * Flowable subscriber that adds tryOnNext, which returns a boolean for each offered item.
 */
package reactive.queue;

public interface TryOnNextSubscriber<T> extends io.reactivex.FlowableSubscriber<T> {
    boolean tryOnNext(T item);
}
