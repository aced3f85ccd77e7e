/*
 * Keeps an in-memory, thread-safe cache of experiment entries keyed by their key, backed by a
 * ConcurrentHashMap. putEntry replaces any earlier entry with the same key, and getEntry returns
 * null for a key that was never stored or was removed by clear.
 */
package xmg.mobilebase.arch.config.internal.abexp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

public class ABExpCache {

    private final ConcurrentHashMap<String, CacheEntry> entries = new ConcurrentHashMap<>();

    public static class CacheEntry {
        public String key;
        public Boolean flag;
        public String value;

        public CacheEntry(String key, String value, Boolean flag) {
            this.key = key;
            this.flag = flag;
            this.value = value;
        }
    }

    public void clear() {
        entries.clear();
    }

    @Nullable
    public CacheEntry getEntry(@NonNull String key) {
        return entries.get(key);
    }

    /**
     * entry.key must be non-null; ConcurrentHashMap rejects null keys with a NullPointerException.
     */
    public void putEntry(CacheEntry entry) {
        entries.put(entry.key, entry);
    }
}
