/*
 * Parses decimal text into float, int or long and returns a caller default (0 for the one-argument
 * forms) instead of throwing. Null or empty text returns the default silently, while malformed
 * text logs a warning first.
 */
package xmg.mobilebase.putils;

import android.text.TextUtils;

import log.Logger;

public class NumberUtils {

    public static float parseFloat(String value, float defaultValue) {
        if (!TextUtils.isEmpty(value)) {
            try {
                // Float.parseFloat trims surrounding whitespace, so " 1.5 " gives 1.5.
                return Float.parseFloat(value);
            } catch (NumberFormatException e) {
                Logger.warnThrowable("NumberUtils", e);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static int parseInt(String value, int defaultValue) {
        if (!TextUtils.isEmpty(value)) {
            try {
                // Integer.parseInt does not trim and rejects values beyond int range, so
                // "2147483648" returns defaultValue.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Logger.warnThrowable("NumberUtils", e);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static long parseLong(String value, long defaultValue) {
        if (!TextUtils.isEmpty(value)) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                Logger.warnThrowable("NumberUtils", e);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static int parseIntOrZero(String value) {
        return parseInt(value, 0);
    }

    public static long parseLongOrZero(String value) {
        return parseLong(value, 0);
    }

    public static int parseInt(String value) {
        return parseInt(value, 0);
    }

    public static long parseLong(String value) {
        return parseLong(value, 0);
    }

    /**
     * The number in value, or defaultValue when value holds none.
     */
    public static long parseOrDefault(String value, long defaultValue) {
        // A fractional text such as "1.5" is not a long and gives defaultValue.
        return parseLong(value, defaultValue);
    }
}
