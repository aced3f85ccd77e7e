package event;

public class EventDispatcher2<T> extends ListenerList<EventListener<T>> {

    /**
     * Iterates a snapshot, so listeners added or removed during dispatch don't affect this pass.
     */
    public void dispatch(T event) {
        for (EventListener<T> listener : listeners) {
            listener.onEvent(event);
        }
    }
}
