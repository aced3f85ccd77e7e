/*
 * Small string helpers: formatting a Bundle's extras, comparing character sequences by content,
 * finding the first character outside printable ASCII, joining lists and testing for empty or
 * meaningful text.
 */
package com.melvetor.bg.base.util;

import android.os.Bundle;

import java.util.List;

import com.melvetor.bg.utils.CollectionUtils;

public class StringUtil {
    /**
     * Same {k=v, ...} format as the battery helper; null gives an empty string.
     */
    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        sb.append('{');
        for (String key : bundle.keySet()) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(key);
            sb.append('=');
            sb.append(bundle.get(key));
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Lengths are compared before content. Two Strings use String.equals; other sequence types are
     * compared char by char, so a StringBuilder holding ab equals the String ab.
     */
    public static boolean contentEquals(CharSequence left, CharSequence right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        int length = left.length();
        if (length != right.length()) {
            return false;
        }
        if ((left instanceof String) && (right instanceof String)) {
            return left.equals(right);
        }
        for (int i = 0; i < length; i++) {
            if (left.charAt(i) != right.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public static int findFirstNonPrintable(String text) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char charAt = text.charAt(i);
            // Tab is the only control character allowed, and code 127 or above also counts. E.g.
            // "a\nb" returns 1 and all-printable text returns -1.
            if ((charAt <= 31 && charAt != '\t') || charAt >= 127) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null items are skipped and a null separator becomes a comma; [a, null, b] with "-" builds
     * "a-b-" and then becomes "a-b".
     */
    public static String join(List<String> list, String separator) {
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }
        if (separator == null) {
            separator = ",";
        }
        StringBuilder sb = new StringBuilder();
        for (String item : list) {
            if (item != null) {
                sb.append(item);
                sb.append(separator);
            }
        }
        // Drop the trailing separator
        if (sb.length() >= separator.length()) {
            // When every item is null the builder is empty, the length check fails and an empty
            // string is returned.
            sb.setLength(sb.length() - separator.length());
        }
        return sb.toString();
    }

    public static String nonEmptyOrDefault(CharSequence value, String defaultValue) {
        // The default may itself be null.
        return isNotEmpty(value) ? value.toString() : defaultValue;
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return cs != null && cs.length() > 0;
    }

    /**
     * A value that carries text: not null, not blank and not the literal "null" that a missing
     * value turns into when passed as text.
     */
    public static boolean isValid(String value) {
        // The trimmed value is checked, so " null " is rejected too.
        return value != null && value.trim().length() > 0 && !"null".equalsIgnoreCase(value.trim());
    }
}
