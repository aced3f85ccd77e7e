package eventbus;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import log.Logger;
import xmg.mobilebase.almighty.eventbus.event.AlmightyEvent;

/**
 * Hands AI-container events to the subscribers of the plugin they are addressed to (events from
 * other processes arrive through AlmightyClientManager's event channel).
 */
public final class EventPublisher {
    private static final String TAG = "Almighty.EventPublisher";

    /**
     * Takes the events published to one plugin.
     */
    public interface Subscriber {
        void onEvent(@NonNull AlmightyEvent event);
    }

    private static final Map<String, List<Subscriber>> subscribers = new ConcurrentHashMap<>();

    private EventPublisher() {
    }

    public static void subscribe(@NonNull String pluginId, @NonNull Subscriber subscriber) {
        List<Subscriber> list = subscribers.get(pluginId);
        if (list == null) {
            subscribers.putIfAbsent(pluginId, new CopyOnWriteArrayList<>());
            list = subscribers.get(pluginId);
        }
        if (!list.contains(subscriber)) {
            list.add(subscriber);
        }
    }

    public static void unsubscribe(@NonNull String pluginId, @NonNull Subscriber subscriber) {
        List<Subscriber> list = subscribers.get(pluginId);
        if (list != null) {
            list.remove(subscriber);
        }
    }

    /**
     * Delivers the event, on the calling thread, to every subscriber of the plugin.
     */
    public static void publish(@NonNull String pluginId, @NonNull AlmightyEvent event) {
        List<Subscriber> list = subscribers.get(pluginId);
        if (list == null || list.isEmpty()) {
            Logger.infoFormat(TAG, "publish: no subscriber of plugin %s, event %s", pluginId, event);
            return;
        }
        for (Subscriber subscriber : list) {
            subscriber.onEvent(event);
        }
    }
}
