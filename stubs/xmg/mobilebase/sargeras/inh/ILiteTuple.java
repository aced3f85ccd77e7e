package xmg.mobilebase.sargeras.inh;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the key-value tuple of the maker's prebuilt video editor SDK (sargeras), which
 * carries parameters and results between Java and its native engine. Here the values are kept in
 * a map; a missing key reads as null, 0 or false.
 */
public class ILiteTuple {
    private final Map<String, Object> values = new HashMap<>();

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public void setInt32(String key, int value) {
        values.put(key, value);
    }

    public int getInt32(String key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public long getInt64(String key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public boolean getBool(String key) {
        Object value = values.get(key);
        return value instanceof Boolean && (Boolean) value;
    }
}
