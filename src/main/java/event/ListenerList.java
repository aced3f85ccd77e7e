package event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ListenerList<T> {
    /**
     * Copy-on-write, so dispatch can iterate without locking while add and remove run.
     */
    protected final List<T> listeners = new CopyOnWriteArrayList<>();

    public void add(T listener) {
        if (listener == null) {
            return;
        }

        // The lock makes the contains check and the add one step, so concurrent adds never store
        // duplicates.
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                return;
            }

            listeners.add(listener);
        }
    }

    public void remove(T listener) {
        if (listener == null) {
            return;
        }

        synchronized (listeners) {
            int idx = listeners.indexOf(listener);
            if (idx == -1) {
                return;
            }

            listeners.remove(idx);
        }
    }
}
