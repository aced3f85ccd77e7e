package eventbus;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import log.Logger;
import xmg.mobilebase.almighty.eventbus.event.AlmightyEvent;

/**
 * Routes an AI-container event to the one listener registered for its plugin, action and listener
 * id (a reply to one caller, where EventPublisher reaches all subscribers of a plugin).
 */
public final class UnicastEventManager {
    private static final String TAG = "Almighty.UnicastEventManager";
    private static final UnicastEventManager INSTANCE = new UnicastEventManager();

    private final Map<String, EventPublisher.Subscriber> listeners = new ConcurrentHashMap<>();

    private UnicastEventManager() {
    }

    @NonNull
    public static UnicastEventManager getInstance() {
        return INSTANCE;
    }

    private static String key(String pluginId, @Nullable String action, @Nullable String listenerId) {
        return pluginId + "#" + action + "#" + listenerId;
    }

    public void register(@NonNull String pluginId, @Nullable String action, @Nullable String listenerId,
                         @NonNull EventPublisher.Subscriber listener) {
        listeners.put(key(pluginId, action, listenerId), listener);
    }

    public void unregister(@NonNull String pluginId, @Nullable String action, @Nullable String listenerId) {
        listeners.remove(key(pluginId, action, listenerId));
    }

    /**
     * Delivers the event on the calling thread.
     *
     * @return whether a listener took it
     */
    public boolean dispatch(@NonNull String pluginId, @Nullable String action, @Nullable String listenerId,
                            @NonNull AlmightyEvent event) {
        EventPublisher.Subscriber listener = listeners.get(key(pluginId, action, listenerId));
        if (listener == null) {
            Logger.infoFormat(TAG, "dispatch: no listener of %s/%s/%s", pluginId, action, listenerId);
            return false;
        }
        listener.onEvent(event);
        return true;
    }
}
