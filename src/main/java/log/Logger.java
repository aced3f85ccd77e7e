/*
 * Each public method fixes one of five levels and forwards either to output, for a format with
 * arguments, or to outputThrowable, for a message and a throwable. The many names are plain
 * aliases, so a method's name tells only which of these two paths and which level it picks. Some
 * short names are not what they suggest: f logs at ERROR, and r and k log at INFO.
 */
package log;

import com.melvetor.bg.mbasic.logger.Log;

/**
 * Static log facade of the app: every module logs through these methods, and they hand on to
 * {@link Log}, which writes to the installed logger (android.util.Log until setLogger changes it).
 * A message is formatted with String.format only when arguments are given.
 */
public final class Logger {

    /**
     * These match android.util.Log's priority constants, VERBOSE 2 through ERROR 6.
     */
    private static final int VERBOSE = 2;
    private static final int DEBUG = 3;
    private static final int INFO = 4;
    private static final int WARN = 5;
    private static final int ERROR = 6;

    private Logger() {
    }

    // ---- verbose ----

    public static void v(String tag, String format, Object... args) {
        // With no extra arguments, args is an empty array, not null.
        output(VERBOSE, tag, format, args);
    }

    /**
     * When the third argument is a Throwable, Java picks this overload over the varargs one, so
     * the throwable is logged as such rather than as a format argument.
     */
    public static void v(String tag, String msg, Throwable throwable) {
        outputThrowable(VERBOSE, tag, msg, throwable);
    }

    public static void verbose(String tag, String format, Object... args) {
        output(VERBOSE, tag, format, args);
    }

    /**
     * trace and traceFormat are VERBOSE aliases, not a separate tracing level.
     */
    public static void trace(String tag, String format, Object... args) {
        output(VERBOSE, tag, format, args);
    }

    public static void traceFormat(String tag, String format, Object... args) {
        output(VERBOSE, tag, format, args);
    }

    public static void t(String tag, String format, Object... args) {
        output(VERBOSE, tag, format, args);
    }

    /**
     * logFrame is just another VERBOSE alias and adds nothing frame-specific.
     */
    public static void logFrame(String tag, String format, Object... args) {
        output(VERBOSE, tag, format, args);
    }

    // ---- debug ----

    public static void d(String tag, String format, Object... args) {
        output(DEBUG, tag, format, args);
    }

    /**
     * The same overload choice as the verbose throwable form, at DEBUG.
     */
    public static void d(String tag, String msg, Throwable throwable) {
        outputThrowable(DEBUG, tag, msg, throwable);
    }

    public static void debug(String tag, String format, Object... args) {
        output(DEBUG, tag, format, args);
    }

    /**
     * debugFormat and debugf are the same DEBUG call as d.
     */
    public static void debugFormat(String tag, String format, Object... args) {
        output(DEBUG, tag, format, args);
    }

    public static void debugf(String tag, String format, Object... args) {
        output(DEBUG, tag, format, args);
    }

    // ---- info ----

    public static void i(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    public static void i(String tag, String msg, Throwable throwable) {
        // The INFO counterpart of the throwable overload; info and infoWithThrowable reach the
        // same path.
        outputThrowable(INFO, tag, msg, throwable);
    }

    public static void info(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    public static void info(String tag, String msg, Throwable throwable) {
        outputThrowable(INFO, tag, msg, throwable);
    }

    public static void infoFormat(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    public static void infof(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    public static void iFormat(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    public static void formatInfo(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    /**
     * format, printf and log are INFO aliases; none of them returns the formatted string.
     */
    public static void format(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    public static void printf(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    /**
     * log, logf, logFormat and logFormatted differ only in name.
     */
    public static void log(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    public static void logf(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    public static void logFormat(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    public static void logFormatted(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    /**
     * notice and important give no emphasis; they log at the ordinary INFO level.
     */
    public static void notice(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    public static void important(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    /**
     * record is a plain INFO alias.
     */
    public static void record(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    /**
     * r and k both log at INFO.
     */
    public static void r(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    public static void k(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    /**
     * Logs the message followed by the value.
     */
    public static void logValue(String tag, String msg, Object value) {
        // msg is passed as an argument rather than as the format, so a format sign inside msg is
        // not read as a placeholder; for msg "size=" and value 3 the line reads "size=3".
        output(INFO, tag, "%s%s", msg, value);
    }

    public static void infoWithThrowable(String tag, String msg, Throwable throwable) {
        outputThrowable(INFO, tag, msg, throwable);
    }

    // ---- warn ----

    public static void w(String tag, String format, Object... args) {
        output(WARN, tag, format, args);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        outputThrowable(WARN, tag, msg, throwable);
    }

    /**
     * The throwable-only forms pass an empty string as the message.
     */
    public static void w(String tag, Throwable throwable) {
        outputThrowable(WARN, tag, "", throwable);
    }

    public static void warn(String tag, String format, Object... args) {
        output(WARN, tag, format, args);
    }

    public static void warn(String tag, String msg, Throwable throwable) {
        outputThrowable(WARN, tag, msg, throwable);
    }

    /**
     * warning, warnFormat and warnf are the same WARN call.
     */
    public static void warning(String tag, String format, Object... args) {
        output(WARN, tag, format, args);
    }

    public static void warnFormat(String tag, String format, Object... args) {
        output(WARN, tag, format, args);
    }

    public static void warnf(String tag, String format, Object... args) {
        output(WARN, tag, format, args);
    }

    /**
     * warnFormatAll formats like every other WARN alias; nothing here treats all arguments
     * differently.
     */
    public static void warnFormatAll(String tag, String format, Object... args) {
        output(WARN, tag, format, args);
    }

    public static void warnThrowable(String tag, Throwable throwable) {
        outputThrowable(WARN, tag, "", throwable);
    }

    /**
     * warnException and warnWithCause both reach outputThrowable at WARN with the given message.
     */
    public static void warnException(String tag, String msg, Throwable throwable) {
        outputThrowable(WARN, tag, msg, throwable);
    }

    public static void warnWithCause(String tag, String msg, Throwable throwable) {
        outputThrowable(WARN, tag, msg, throwable);
    }

    // ---- error ----

    public static void e(String tag, String format, Object... args) {
        output(ERROR, tag, format, args);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        outputThrowable(ERROR, tag, msg, throwable);
    }

    public static void e(String tag, Throwable throwable) {
        outputThrowable(ERROR, tag, "", throwable);
    }

    /**
     * f logs at ERROR, the highest level here; there is no separate fatal level.
     */
    public static void f(String tag, String format, Object... args) {
        output(ERROR, tag, format, args);
    }

    public static void f(String tag, String msg, Throwable throwable) {
        outputThrowable(ERROR, tag, msg, throwable);
    }

    /**
     * error, errorFormat, errorf, formatError, errorDetail and errorTrace share this single ERROR
     * path.
     */
    public static void error(String tag, String format, Object... args) {
        output(ERROR, tag, format, args);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        outputThrowable(ERROR, tag, msg, throwable);
    }

    public static void error(String tag, Throwable throwable) {
        outputThrowable(ERROR, tag, "", throwable);
    }

    /**
     * severe is also ERROR.
     */
    public static void severe(String tag, String format, Object... args) {
        output(ERROR, tag, format, args);
    }

    public static void errorFormat(String tag, String format, Object... args) {
        output(ERROR, tag, format, args);
    }

    public static void errorf(String tag, String format, Object... args) {
        output(ERROR, tag, format, args);
    }

    public static void formatError(String tag, String format, Object... args) {
        output(ERROR, tag, format, args);
    }

    /**
     * errorDetail adds no detail and errorTrace no stack trace; both format and log like e.
     */
    public static void errorDetail(String tag, String format, Object... args) {
        output(ERROR, tag, format, args);
    }

    public static void errorTrace(String tag, String format, Object... args) {
        output(ERROR, tag, format, args);
    }

    /**
     * Logs at ERROR with an empty message, as w(tag, throwable) does at WARN.
     */
    public static void errorThrowable(String tag, Throwable throwable) {
        outputThrowable(ERROR, tag, "", throwable);
    }

    public static void errorWithCause(String tag, String msg, Throwable throwable) {
        outputThrowable(ERROR, tag, msg, throwable);
    }

    /**
     * exception, logThrowable and logException all log the throwable at ERROR; only the
     * two-argument forms drop the message.
     */
    public static void exception(String tag, String msg, Throwable throwable) {
        outputThrowable(ERROR, tag, msg, throwable);
    }

    public static void logThrowable(String tag, Throwable throwable) {
        outputThrowable(ERROR, tag, "", throwable);
    }

    public static void logThrowable(String tag, String msg, Throwable throwable) {
        outputThrowable(ERROR, tag, msg, throwable);
    }

    public static void logException(String tag, Throwable throwable) {
        outputThrowable(ERROR, tag, "", throwable);
    }

    public static void printThrowable(String tag, Throwable throwable) {
        outputThrowable(ERROR, tag, "", throwable);
    }

    /**
     * Identical to logException.
     */
    public static void printErrorStackTrace(String tag, Throwable throwable) {
        outputThrowable(ERROR, tag, "", throwable);
    }

    /**
     * Logs at info level.
     */
    public static void print(String tag, String format, Object... args) {
        output(INFO, tag, format, args);
    }

    // ---- output ----

    private static void output(int level, String tag, String format, Object... args) {
        // Log.log takes the level before the tag.
        Log.log(level, tag, format, args);
    }

    private static void outputThrowable(int level, String tag, String msg, Throwable throwable) {
        // Here the tag comes before the level, the reverse of Log.log above.
        Log.logWithThrowable(tag, level, msg, throwable);
    }
}
