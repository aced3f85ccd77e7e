/*
 * Adapts Tinker's log interface to LogDispatcher, formatting each message with its arguments
 * first; d and v both go to verbose.
 */
package app.log;

import android.util.Log;

import com.tencent.tinker.lib.util.TinkerLog;

public class TinkerLogAdapter implements TinkerLog.TinkerLogImp {

    /**
     * If String.format throws, as for "100%" with no arguments, the stack trace is printed and msg
     * is returned unformatted.
     */
    private static String formatMessage(String msg, Object... args) {
        String newMsg = msg;
        try {
            newMsg = String.format(msg, args);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return newMsg;
    }

    @Override
    public void d(String tag, String msg, Object... objects) {
        // Varargs are null only if null is passed explicitly; no arguments give an empty array, so
        // formatting still runs.
        LogDispatcher.logVerbose(tag, objects == null? msg : formatMessage(msg, objects));
    }

    @Override
    public void e(String tag, String msg, Object... objects) {
        LogDispatcher.logError(tag, objects == null? msg : formatMessage(msg, objects));
    }

    @Override
    public void i(String tag, String msg, Object... objects) {
        LogDispatcher.logInfo(tag, objects == null? msg : formatMessage(msg, objects));
    }

    @Override
    public void printErrStackTrace(String tag, Throwable tr, String format, Object... objects) {
        String fmt = objects == null ? format : formatMessage(format, objects);
        // The two-space separator keeps the text non-empty even for a null format, so
        // LogDispatcher never drops it.
        LogDispatcher.logError(tag, (fmt == null ? "" : fmt) + "  " + Log.getStackTraceString(tr));
    }

    @Override
    public void v(String tag, String msg, Object... objects) {
        LogDispatcher.logVerbose(tag, objects == null? msg : formatMessage(msg, objects));
    }

    @Override
    public void w(String tag, String msg, Object... objects) {
        LogDispatcher.logWarn(tag, objects == null? msg : formatMessage(msg, objects));
    }

}
