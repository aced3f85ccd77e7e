/*
 * LRU of connection description text keyed by request URL, holding at most 60 entries.
 */
package app.cdn;

import android.util.LruCache;

public class ConnectionInfoCache {
    public static final LruCache<String, String> connectionInfos = new LruCache<>(60);
}
