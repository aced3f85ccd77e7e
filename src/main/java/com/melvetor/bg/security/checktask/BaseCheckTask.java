package com.melvetor.bg.security.checktask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the security check tasks. Keeps the latest result of each check by key, so the next
 * security report carries it.
 */
public abstract class BaseCheckTask {
    private static final Map<String, String> RESULTS = new ConcurrentHashMap<>();

    /**
     * A later result under the same key replaces the earlier one.
     */
    public static void putResult(String key, String value) {
        RESULTS.put(key, value);
    }
}
