/*
 * Null-safe helpers for comparing CharSequences and testing them for emptiness.
 */
package almighty.util;

import androidx.annotation.Nullable;

@SuppressWarnings("RedundantIfStatement")
public class StringUtils {
    /**
     * Compares contents across different CharSequence types. Two nulls are equal, one null is not,
     * and lengths are checked before any character is compared.
     */
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        int length = a.length();
        if (b.length() != length) {
            return false;
        }

        if (a instanceof String && b instanceof String) {
            return a.equals(b);
        } else {
            for (int i = 0; i < length; i++) {
                if (a.charAt(i) != b.charAt(i)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * True for null or zero length; whitespace-only strings count as non-empty.
     */
    public static boolean isEmpty(@Nullable CharSequence str) {
        if (str == null || str.length() == 0)
            return true;
        else
            return false;
    }
}
