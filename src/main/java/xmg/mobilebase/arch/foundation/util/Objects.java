package xmg.mobilebase.arch.foundation.util;

/**
 * Null checks and comparisons for the foundation code.
 */
public final class Objects {

    private Objects() {
    }

    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * obj, or defaultValue when obj is null.
     */
    public static <T> T nullToDefault(T obj, T defaultValue) {
        return obj != null ? obj : defaultValue;
    }
}
