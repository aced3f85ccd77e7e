/*
 * Null-tolerant equality and a combined hash of several values.
 */
package almighty.util;

import java.util.Arrays;

public class ObjectUtils {
    public static boolean equalsSafe(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Combines the hashes of the values in argument order through Arrays.hashCode, so the same
     * values in a different order usually hash differently.
     */
    public static int hashOf(Object... args) {
        return Arrays.hashCode(args);
    }
}
