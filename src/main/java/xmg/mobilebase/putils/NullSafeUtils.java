/*
 * Replaces null with an empty value: an empty string, or a new mutable HashMap or HashSet; a
 * non-null argument is returned as the same instance.
 */
package xmg.mobilebase.putils;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NullSafeUtils {

    @NonNull
    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    @NonNull
    public static <K, V> Map<K, V> nullToEmptyMap(Map<K, V> map) {
        return map == null ? new HashMap<K, V>() : map;
    }

    @NonNull
    public static <T> Set<T> nullToEmptySet(Set<T> set) {
        return set == null ? new HashSet<T>() : set;
    }
}
