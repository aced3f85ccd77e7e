package log.android;

import java.util.logging.Level;

/**
 * A logger that takes java.util.logging levels.
 */
public interface LevelLogger {

    void log(Level level, String message);

    void logWithThrowable(Level level, String message, Throwable throwable);
}
