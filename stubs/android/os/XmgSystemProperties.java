package android.os;

import java.lang.reflect.Method;

/**
 * Stand-in for the maker's hidden-API shim android.os.XmgSystemProperties (from its prebuilt base
 * library): reads system properties through the framework's hidden android.os.SystemProperties by
 * reflection; a property that cannot be read gives the default.
 */
public final class XmgSystemProperties {

    private XmgSystemProperties() {
    }

    public static String get(String key) {
        return get(key, "");
    }

    public static String get(String key, String def) {
        Object value = invoke("get", new Class<?>[]{String.class, String.class}, key, def);
        return value instanceof String ? (String) value : def;
    }

    public static long getLong(String key, long def) {
        Object value = invoke("getLong", new Class<?>[]{String.class, long.class}, key, def);
        return value instanceof Long ? (Long) value : def;
    }

    private static Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            Method m = Class.forName("android.os.SystemProperties").getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (Throwable e) {
            return null;
        }
    }
}
