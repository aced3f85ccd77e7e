/*
 * Serves A/B values by key from a static in-memory layer over AbStore. load checks the shared
 * cache first, then the AbKeys key list, then the store. If none of these yields a value, it falls
 * back to an AbValue holding the default and a null vid. Every value served is recorded in
 * activeValues, and keys outside the AbKeys list are collected in missingKeys. refresh later
 * re-queries the store for keys that are uncached or cached with a null vid.
 */
package xmg.mobilebase.core.ablite;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import abkeys.AbKeys;

public class AbLite {
    @NonNull
    private static final Map<String, AbValue> cache = new ConcurrentHashMap<>();
    @NonNull
    private static final Map<String, AbValue> activeValues = new ConcurrentHashMap<>();
    @NonNull
    private static final Set<String> missingKeys = new CopyOnWriteArraySet<>();

    static {
        initialize();
    }

    @NonNull
    public static AbValue get(@NonNull String key, @Nullable String defaultValue) {
        return load(key, defaultValue, true);
    }

    @NonNull
    public static AbValue load(@NonNull String key, @Nullable String defaultValue, boolean cacheResult) {
        // The cache is read even when cacheResult is false, but a hit is only used when
        // cacheResult is true; otherwise the store is queried again.
        AbValue value = cache.get(key);
        if (cacheResult && value != null) {
            value.refreshTimestamp();
            activeValues.put(key, value);
            return value;
        }

        AbValue result = null;
        // Keys outside the AbKeys list never reach the store and always resolve to the default.
        if (!AbKeys.getKeys().contains(key)) {
            missingKeys.add(key);
        } else {
            result = AbStore.getInstance().getValue(key);
        }
        if (result == null) {
            // The null vid marks this as a fallback, which lets refresh retry the key later.
            result = new AbValue(defaultValue, null);
        } else {
            result.refreshTimestamp();
        }
        if (cacheResult) {
            cache.put(key, result);
        }
        activeValues.put(key, result);
        return result;
    }

    /**
     * 获取缓存的所有key
     */
    @NonNull
    public static Map<String, AbValue> getActiveValues() {
        return activeValues;
    }

    /**
     * 获取缓存中未命中的key
     */
    @NonNull
    public static Set<String> getMissingKeys() {
        return missingKeys;
    }

    /**
     * 刷新AbLite 中未命中的key，重新获取ab数据
     *
     */
    public synchronized static void refresh() {
        // Keys absent from the cache or cached with a default (null vid) are fetched again. Found
        // values replace the cached entry and any active entry.
        for (String key : AbKeys.getKeys()) {
            AbValue cached = cache.get(key);
            if (cached == null || cached.getVid() == null) {
                AbValue abValue = AbStore.getInstance().getValue(key);
                if (abValue != null) {
                    cache.put(key, abValue);
                    activeValues.replace(key, abValue);
                    missingKeys.remove(key);
                }
            }
        }
    }


    @Nullable
    private static AbLiteConfig initialize() {
        return null;
    }

    public static class AbValue {

        @Nullable
        private final String value;
        @Nullable
        private final String vid;
        /**
         * Set at construction and reset by refreshTimestamp on each cache hit or store result, so
         * it tracks when the value was last served.
         */
        private long timestamp = System.currentTimeMillis();

        public AbValue(@Nullable String value, @Nullable String vid) {
            this.value = value;
            this.vid = vid;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Nullable
        public String getValue() {
            return value;
        }

        @Nullable
        public String getVid() {
            return vid;
        }

        public boolean isTrue() {
            // Exact, case-sensitive match, so "TRUE" or a null value gives false.
            return "true".equals(value);
        }

        public void refreshTimestamp() {
            timestamp = System.currentTimeMillis();
        }

        @NonNull
        @Override
        public String toString() {
            return "AbValue{" +
                    "value='" + value + '\'' +
                    ", vid='" + vid + '\'' +
                    '}';
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Result {

    }
}
