/*
 * Sends messages logged at java.util.logging levels to the Android log under a fixed tag,
 * converting each level to an Android priority. Messages at Level.OFF are not written.
 */
package log.android;

import android.util.Log;

import java.util.logging.Level;

public class AndroidLogger implements LevelLogger {

    private static final boolean androidAvailable;
    private final String tag;

    static {
        // Checks whether android.util.Log can be loaded. Only isAndroidAvailable reports the
        // result, and the log methods do not check it.
        boolean available;
        try {
            Class.forName("android.util.Log");
            available = true;
        } catch (ClassNotFoundException e) {
            available = false;
        }
        androidAvailable = available;
    }

    public AndroidLogger(String tag) {
        this.tag = tag;
    }

    @Override // LevelLogger
    public void log(Level level, String message) {
        if (level != Level.OFF) {
            Log.println(toAndroidPriority(level), this.tag, message);
        }
    }

    @Override // LevelLogger
    public void logWithThrowable(Level level, String message, Throwable throwable) {
        if (level != Level.OFF) {
            Log.println(toAndroidPriority(level), this.tag, message + '\n' + Log.getStackTraceString(throwable));
        }
    }

    public static boolean isAndroidAvailable() {
        return androidAvailable;
    }

    private int toAndroidPriority(Level level) {
        int intValue = level.intValue();
        // Standard levels map as follows: FINEST and FINER go to VERBOSE, FINE (500) and CONFIG
        // (700) to DEBUG, INFO (800) to INFO, WARNING (900) to WARN, and SEVERE (1000) to ERROR.
        if (intValue < 800) {
            return intValue < 500 ? Log.VERBOSE : Log.DEBUG;
        }
        if (intValue < 900) {
            return Log.INFO;
        }
        return intValue < 1000 ? Log.WARN : Log.ERROR;
    }
}
