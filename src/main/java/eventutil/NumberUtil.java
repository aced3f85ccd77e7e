/*
 * Parses a decimal long, returning the default for null, empty or malformed input; for example
 * "12a" gives defVal after a debug log.
 */
package eventutil;

import android.text.TextUtils;

import log.Logger;

public class NumberUtil {
    private static final String TAG = "Event.NumberUtil";

    public static long parseLongOrDefault(String value, long defVal) {
        if (!TextUtils.isEmpty(value)) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                Logger.debug(TAG, "invalid long str %s", value);
            }
        }
        return defVal;
    }
}
