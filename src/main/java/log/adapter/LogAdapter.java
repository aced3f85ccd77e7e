package log.adapter;

import com.melvetor.bg.mbasic.logger.Log;

import app.logging.Logger;

/**
 * Hands the event SDK's log lines (EventConfig.detectorClass) to the app's log.
 */
public class LogAdapter implements Logger {
    @Override
    public void log(int priority, String tag, String message, Object... args) {
        Log.log(priority, tag, message, args);
    }
}
