package logging;

/**
 * Log of the SDK glue code, written through the logger SdkLogRegistry holds.
 */
public final class SdkLog {
    private SdkLog() {
    }

    public static void i(String tag, String msg) {
        app.log3.Logger logger = SdkLogRegistry.getLogger();
        if (logger != null) {
            logger.info(tag, msg);
        } else {
            android.util.Log.i(tag, msg);
        }
    }
}
