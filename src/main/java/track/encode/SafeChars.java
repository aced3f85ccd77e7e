/*
 * Guesses whether a string is already URL-encoded. allowedChars holds letters, digits, space and -
 * _ . * + %, and hexChars holds only 0-9 and A-F, so lowercase escapes such as %2f count as
 * invalid. isEncoded accepts a non-empty string only when every character is allowed and at least
 * one '%' is followed by two hex digits. Any malformed '%' rejects the whole string.
 */
package track.encode;

import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import java.util.BitSet;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SafeChars {
    static BitSet allowedChars = new BitSet(256);
    static BitSet hexChars = new BitSet(256);

    static {
        int i;
        for (i = 'a' ; i <= 'z'; i++) {
            allowedChars.set(i);
        }
        for (i = 'A' ; i <= 'Z'; i++) {
            allowedChars.set(i);
            if (i <= 'F') {
                hexChars.set(i);
            }
        }
        for (i = '0' ; i <= '9'; i++) {
            allowedChars.set(i);
            hexChars.set(i);
        }
        allowedChars.set(' ');
        allowedChars.set('-');
        allowedChars.set('_');
        allowedChars.set('.');
        allowedChars.set('*');
        allowedChars.set('+');
        allowedChars.set('%');
    }

    public static final boolean isEncoded(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        char[] chars = url.toCharArray();
        boolean hasValidPercent = false;
        boolean hasInvalidPercent = false;
        for (int i = 0; i < chars.length; i++) {
            if (Character.isWhitespace(chars[i])) {
                return false;
            }
            // Any character without a set bit, including every non-ASCII one, rejects the string.
            if (!allowedChars.get(chars[i])) {
                return false;
            }
            if (chars[i] == '%') {
                // In "a%2" the '%' is at index 1, which equals length minus 2, so it is invalid;
                // "a%2F" passes.
                if (i >= chars.length-2 || !hexChars.get(chars[i + 1]) || !hexChars.get(chars[i+2])) {
                    hasInvalidPercent = true;
                } else {
                    hasValidPercent = true;
                }
            }
        }
        if (hasInvalidPercent) {
            return false;
        }
        return hasValidPercent;
    }
}
