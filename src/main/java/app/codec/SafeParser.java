package app.codec;

import android.util.Log;

public class SafeParser {
    /**
     * A null or non-numeric value returns defaultValue, and the parse failure is logged.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.e("ResourceCodec", "parseInt: ", e);
            return defaultValue;
        }
    }
}
