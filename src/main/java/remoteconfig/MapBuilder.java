/*
 * Collects String-keyed, non-null values into a ConcurrentHashMap through chained of and put
 * calls, then hands out that map.
 */
package remoteconfig;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapBuilder<V> {
    /**
     * ConcurrentHashMap rejects null keys and values, which is why each insertion is guarded.
     */
    private Map<String, V> map = new ConcurrentHashMap<>();

    public static <V> MapBuilder<V> of(String key, V value) {
        return new MapBuilder<>(key, value);
    }

    private MapBuilder(String key, V value) {
        // The first entry is dropped for an empty key as well as a null one, while put below
        // accepts an empty key.
        if(TextUtils.isEmpty(key) || null == value) {
            return;
        }

        map.put(key, value);
    }

    public MapBuilder<V> put(String key, V value) {
        if(key != null && value != null) {
            map.put(key, value);
        }
        return this;
    }

    /**
     * Returns the live map, not a copy, so later puts show through.
     */
    public Map<String, V> getMap() {
        return map;
    }
}
