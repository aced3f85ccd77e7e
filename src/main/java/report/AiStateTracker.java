package report;

import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import log.Logger;

/**
 * Keeps the latest value of each AI runtime state slot (e.g. 3: the libraries "pnn" comes with).
 */
public class AiStateTracker {
    private static final Map<Integer, Object> states = new ConcurrentHashMap<>();

    public static void update(int key, @Nullable Object value) {
        Logger.debug("Almighty.AiStateTracker", "update %d: %s", key, value);
        if (value == null) {
            states.remove(key);
        } else {
            states.put(key, value);
        }
    }
}
