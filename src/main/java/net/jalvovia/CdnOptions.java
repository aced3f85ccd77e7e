package net.jalvovia;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.cdn.FetchAttempt;
import log.Logger;

/**
 * Configuration container for CDN resource requests.
 */
public final class CdnOptions {

    /**
     * Zero means a single attempt with no retries.
     */
    public int retryCount = 0;

    public long timeoutMs;

    @Nullable
    private FetchAttempt server;

    @Nullable
    private List<FetchAttempt> servers;

    /** Custom headers (Thread-safe) */
    private final Map<String, String> headers = new ConcurrentHashMap<>();

    /** Parameters (Thread-safe) */
    private final Map<String, String> params = new ConcurrentHashMap<>();

    /**
     * Adds a custom header
     * @param key Header name, must not be null
     * @param value Header value, must not be null
     */
    public void addHeader(@NonNull String key, @NonNull String value) {
        // ConcurrentHashMap rejects null keys and values, so a null pair is logged and dropped
        // instead of throwing. A repeated key overwrites the earlier value.
        if (key == null || value == null) {
            Logger.warn("Cdn.Options", "key or value may be null, key:" + key + ", value:" + value);
            return;
        }
        headers.put(key, value);
    }

    /**
     * Adds a parameter
     * @param key Parameter name, must not be null
     * @param value Parameter value, must not be null
     */
    public void addParam(@NonNull String key, @NonNull String value) {
        if (key == null || value == null) {
            Logger.warn("Cdn.Options", "key or value may be null, key:" + key + ", value:" + value);
            return;
        }
        params.put(key, value);
    }

    /**
     * Returns the configured server
     * @return Server or null if not configured
     */
    @Nullable
    public FetchAttempt getServer() {
        return server;
    }

    /**
     * Returns the configured headers
     * @return Map of headers
     */
    public Map<String, String> getHeaders() {
        // This returns the live map, so changes made by the caller affect later requests.
        return headers;
    }

    /**
     * Returns configured servers
     * @return servers or null if not configured
     */
    @Nullable
    public List<FetchAttempt> getServers() {
        return servers;
    }



    /**
     * Returns the configured parameters
     * @return Map of parameters
     */
    public Map<String, String> getParams() {
        // This returns the live map, not a copy.
        return params;
    }
}
