// Stand-in for the IPCInvoker library (cc.suitalk.ipcinvoker, not served): the sending side of an
// event type. Every process that registered an observer for this dispatcher class through
// IPCObservable gets the event; here all "processes" run in this one, so dispatch hands the event
// to those observers directly. Obfuscated name: cc.suitalk.ipcinvoker.event.a_2
package cc.suitalk.ipcinvoker.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IPCDispatcher<T> {

    /** Observers by dispatcher class name. */
    static final Map<String, CopyOnWriteArrayList<IPCObserver<?>>> OBSERVERS = new ConcurrentHashMap<>();

    /** Hands the event to every observer of this dispatcher class; false when there is none. */
    @SuppressWarnings("unchecked")
    public boolean dispatch(T event) {
        CopyOnWriteArrayList<IPCObserver<?>> observers = OBSERVERS.get(getClass().getName());
        if (observers == null || observers.isEmpty()) {
            return false;
        }
        for (IPCObserver<?> observer : observers) {
            ((IPCObserver<T>) observer).onCallback(event);
        }
        return true;
    }

    static CopyOnWriteArrayList<IPCObserver<?>> observersOf(String dispatcherClass) {
        CopyOnWriteArrayList<IPCObserver<?>> list = OBSERVERS.get(dispatcherClass);
        if (list == null) {
            synchronized (OBSERVERS) {
                list = OBSERVERS.get(dispatcherClass);
                if (list == null) {
                    list = new CopyOnWriteArrayList<>();
                    OBSERVERS.put(dispatcherClass, list);
                }
            }
        }
        return list;
    }
}
