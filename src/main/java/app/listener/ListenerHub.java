/*
 * Keeps a list of listeners without duplicates and passes each event to them in the order they
 * were added, with adding and notifying guarded by one lock.
 */
package app.listener;

import java.util.ArrayList;

public class ListenerHub<T> {
    protected ArrayList<Listener<T>> listeners = new ArrayList<Listener<T>>();
    protected Object lock = new Object();

    public Listener<T> addListener(Listener<T> listener){
        synchronized (lock){
            // Duplicates are judged by equals, and a repeated add still returns its argument.
            if(!listeners.contains(listener)){
                this.listeners.add(listener);
            }

            return listener;
        }
    }

    public void notifyListeners(T event){
        synchronized (lock){
            for (Listener<T> listener:listeners){
                listener.onEvent(event);
            }
        }
    }
}
