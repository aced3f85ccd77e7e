/*
 * Static logging facade in which every method forwards to one replaceable Logger delegate, an
 * AndroidLogger until setLogger swaps it. Levels are plain ints matching android.util.Log's
 * constants, VERBOSE 2 through ERROR 6. The Throwable variants fold the message and the stack
 * trace into one formatted line.
 */
package com.melvetor.bg.mbasic.logger;

import app.logging.AndroidLogger;
import app.logging.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Log {

    /**
     * Shared by all callers; XlogApiImpl.init replaces it with a PLog-backed logger once xlog
     * loads.
     */
    private static Logger delegate = new AndroidLogger();

    /**
     * With source retention and no members, it only marks int level parameters for readers and
     * tools and leaves nothing in the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LogLevel {
    }


    public static String getStackTraceString(Throwable throwable) {
        return android.util.Log.getStackTraceString(throwable);
    }

    /**
     * A null logger is refused with false, and the current delegate stays in place.
     */
    public static boolean setLogger(Logger logger) {
        if (logger == null) {
            return false;
        }
        delegate = logger;
        return true;
    }

    public static void verbose(String tag, String format, Object... args) {
        delegate.log(2, tag, format, args);
    }

    public static void debug(String tag, String format, Object... args) {
        delegate.log(3, tag, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        delegate.log(4, tag, format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        delegate.log(5, tag, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        delegate.log(6, tag, format, args);
    }

    public static void errorWithThrowable(String tag, String msg, Throwable throwable) {
        logWithThrowable(tag, 6, msg, throwable);
    }

    public static void logWithThrowable(String tag, @LogLevel int level, String msg, Throwable throwable) {
        // Produces, for example, "msg : upload failed, throwable : " followed by the trace;
        // Android's getStackTraceString returns an empty string for a null throwable.
        delegate.log(level, tag, "msg : %s, throwable : %s", msg, getStackTraceString(throwable));
    }

    public static void log(@LogLevel int level, String tag, String format, Object... args) {
        delegate.log(level, tag, format, args);
    }

    // Short forms, as android.util.Log names its levels.
    public static void v(String tag, String format, Object... args) {
        delegate.log(2, tag, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        delegate.log(3, tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        delegate.log(4, tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        delegate.log(5, tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        delegate.log(6, tag, format, args);
    }

    /**
     * When the third argument is a Throwable, this fixed-arity overload is chosen over the varargs
     * d, so the trace is logged rather than used as a format argument.
     */
    public static void d(String tag, String msg, Throwable throwable) {
        logWithThrowable(tag, 3, msg, throwable);
    }

    public static void i(String tag, String msg, Throwable throwable) {
        logWithThrowable(tag, 4, msg, throwable);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        logWithThrowable(tag, 5, msg, throwable);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        logWithThrowable(tag, 6, msg, throwable);
    }

    public static void printErrorStackTrace(String tag, String msg, Throwable throwable) {
        logWithThrowable(tag, 6, msg, throwable);
    }
}
