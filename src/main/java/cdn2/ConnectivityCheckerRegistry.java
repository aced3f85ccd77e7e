/*
 * Holds UrlFilter checkers by string key in one lazily cached instance; FetcherRecordManager looks
 * one up by key to probe a disabled domain.
 */
package cdn2;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import net.jalvovia.UrlFilter;

public class ConnectivityCheckerRegistry {


    private static ConnectivityCheckerRegistry instance;

    /**
     * A plain HashMap with no locking; registering under an existing key replaces the checker, and
     * null keys or checkers are ignored.
     */
    private final Map<String, UrlFilter> checkers = new HashMap<>();

    private ConnectivityCheckerRegistry() {
    }

    public UrlFilter getChecker(@NonNull String key) {
        if (key == null) {
            return null;
        }
        return checkers.get(key);
    }

    public void registerChecker(@NonNull String key, @NonNull UrlFilter checker) {
        if (key == null || checker == null) {
            return;
        }
        checkers.put(key, checker);
    }

    public static ConnectivityCheckerRegistry getInstance() {
        if (instance == null) {
            instance = RegistryHolder.instance;
        }
        return instance;
    }

    private static class RegistryHolder {
        static ConnectivityCheckerRegistry instance = new ConnectivityCheckerRegistry();
    }

}
