/*
 * Parses a decimal integer string; when parsing fails, including on null input, it logs the error
 * and returns the supplied fallback.
 */
package app.codec;

import android.util.Log;

public class SafeParser {
    public static int parseIntOrDefault(String str, int i) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            Log.e("ResourceCodec", "parseInt: ", e);
            return i;
        }
    }
}
