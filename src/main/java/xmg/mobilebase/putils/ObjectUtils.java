/*
 * Null-tolerant equality, where two nulls are equal, and a combined hash from Arrays.hashCode over
 * the arguments.
 */
package xmg.mobilebase.putils;

import java.util.Arrays;

public final class ObjectUtils {

    public static boolean areEqual(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    /**
     * Generate hash code for objects
     */
    public static int hashAll(Object... objects) {
        return Arrays.hashCode(objects);
    }

}
