/*
 * Null-tolerant helpers over Collection: emptiness checks and short-circuit searches that treat a
 * null collection like an empty one.
 */
package com.melvetor.bg.utils;

import androidx.core.util.Predicate;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /**
     * For a null or empty collection this returns false without calling the predicate. Otherwise
     * it stops at the first element that passes.
     */
    public static <T> boolean anyMatch(Collection<T> collection, Predicate<T> predicate) {
        if (isEmpty(collection)) {
            return false;
        }
        for (T t : collection) {
            if (predicate.test(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * null is returned both when nothing matches and when the matching element is itself null.
     */
    public static <T> T findFirst(Collection<T> collection, Predicate<T> predicate) {
        if (isEmpty(collection)) {
            return null;
        }
        for (T t : collection) {
            if (predicate.test(t)) {
                return t;
            }
        }
        return null;
    }

    /**
     * A null or empty target counts as matched. So containsAny(null, null) is true, while
     * containsAny(empty, [a]) is false. Membership uses the collection's own contains.
     */
    public static boolean containsAny(Collection<?> collection, Collection<?> targetCollection) {
        if (isEmpty(targetCollection)) {
            return true;
        }
        if (isEmpty(collection)) {
            return false;
        }
        for (Object o : targetCollection) {
            if (collection.contains(o)) {
                return true;
            }
        }
        return false;
    }
}
