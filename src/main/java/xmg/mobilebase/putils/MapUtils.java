/*
 * Null-tolerant checks: a null map or collection counts as empty.
 */
package xmg.mobilebase.putils;

import java.util.Collection;
import java.util.Map;

public class MapUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
