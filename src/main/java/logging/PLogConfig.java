package logging;

/**
 * Log settings switched from the debug screen: isDebugMode turns on the debug level of the log.
 */
public final class PLogConfig {
    public static volatile boolean isDebugMode = false;

    private PLogConfig() {
    }
}
