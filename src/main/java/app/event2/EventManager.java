/*
 * Routes each static event-storage call to one lazily built EventStorage, so callers never hold
 * the backend themselves. On first use, the class registered in EventCenter's storageClass is
 * instantiated reflectively. If no class is registered or construction throws, whatever
 * ProxyFactory.create returns for the EventStorage interface is used instead. Later calls reuse
 * that cached instance.
 */
package app.event2;

import android.util.Pair;

import androidx.annotation.RestrictTo;

import java.util.List;
import java.util.Set;

import app.proxy.ProxyFactory;

import event.report.ReportEvent;

import xmg.mobilebase.event.EventCenter;
import xmg.mobilebase.event.annotation.PriorityDef;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class EventManager {
    /**
     * Volatile so the unlocked read in getEventDelegate sees an instance fully built inside the
     * lock by another thread.
     */
    private static volatile EventStorage storage = null;

    /**
     * Double-checked locking: the unlocked check serves the common case, and the re-check under
     * the class lock stops two threads from each building a backend.
     */
    private static EventStorage getEventDelegate() {
        if (storage != null) {
            return storage;
        }
        synchronized (EventManager.class) {
            if (storage == null) {
                Class<?> clazz = EventCenter.getInstance().storageClass;
                if (clazz != null) {
                    try {
                        // newInstance needs an accessible no-arg constructor; any exception is
                        // printed and the code falls through to the proxy below.
                        storage = (EventStorage) clazz.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (storage == null) {
                    storage = ProxyFactory.create(EventStorage.class);
                }
            }
            return storage;
        }
    }

    public static void saveEvent(ReportEvent event) {
        getEventDelegate().saveEvent(event);
    }

    public static void deleteEvents(List<String> list) {
        getEventDelegate().deleteEvents(list);
    }

    public static void deleteByName(String name) {
        getEventDelegate().deleteByName(name);
    }

    public static List<? extends ReportEvent> queryEvents(String name, @PriorityDef int priority, int offset , int limit) {
        return getEventDelegate().queryEvents(name, priority, offset, limit);
    }

    public static int getEventCount() {
        return getEventDelegate().getCount();
    }

    public static Set<Pair<String, Integer>> getEventCounts() {
        return getEventDelegate().getEventCounts();
    }

    public static void removeEvent(ReportEvent event) {
        getEventDelegate().removeEvent(event);
    }

    public static void trimEvents(int count) {
        getEventDelegate().trimEvents(count);
    }

    public static void deleteEvent(ReportEvent data) {
        // Deletes by the event's log id through deleteByType, unlike removeEvent, which hands the
        // whole event to the backend.
        getEventDelegate().deleteByType(data.getLogId());
    }
}
