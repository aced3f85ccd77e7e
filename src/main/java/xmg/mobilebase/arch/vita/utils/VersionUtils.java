package xmg.mobilebase.arch.vita.utils;

import android.text.TextUtils;

import androidx.annotation.Nullable;

/**
 * Dotted component versions ("1.2.10"), compared part by part as numbers.
 */
public class VersionUtils {

    /**
     * True when left is the same version as right or a later one. An empty version is the
     * earliest.
     */
    public static boolean leftLargerOrEqualRightVersion(@Nullable String left, @Nullable String right) {
        return compare(left, right) >= 0;
    }

    static int compare(@Nullable String left, @Nullable String right) {
        if (TextUtils.isEmpty(left)) {
            return TextUtils.isEmpty(right) ? 0 : -1;
        }
        if (TextUtils.isEmpty(right)) {
            return 1;
        }
        String[] l = left.split("\\.");
        String[] r = right.split("\\.");
        for (int i = 0; i < Math.max(l.length, r.length); i++) {
            long lv = i < l.length ? parse(l[i]) : 0;
            long rv = i < r.length ? parse(r[i]) : 0;
            if (lv != rv) {
                return lv > rv ? 1 : -1;
            }
        }
        return 0;
    }

    private static long parse(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
