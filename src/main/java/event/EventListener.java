package event;

/**
 * Single-method callback that EventDispatcher2 invokes once per dispatched event.
 */
public interface EventListener<T> {
    public void onEvent(T event);
}
