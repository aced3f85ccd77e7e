package xmg.mobilebase.titan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client's own info (e.g. "city") that the long link reports with each connection, kept by
 * key. Listeners registered here are the parties that follow changes of this info.
 */
public class ClientInfoManager {

    private static volatile ClientInfoManager instance;

    private final Map<String, String> infos = new ConcurrentHashMap<>();

    private final List<ClientInfoChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static ClientInfoManager getInstance() {
        if (instance == null) {
            synchronized (ClientInfoManager.class) {
                if (instance == null) {
                    instance = new ClientInfoManager();
                }
            }
        }
        return instance;
    }

    @Nullable
    public String getInfo(@NonNull String key) {
        return infos.get(key);
    }

    public void registerChangeListener(@Nullable ClientInfoChangeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Marks a party that follows changes of the client info.
     */
    public interface ClientInfoChangeListener {
    }
}
