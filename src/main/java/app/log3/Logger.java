/*
 * Tag-based logging contract with levels from verbose to fatal. Each level has variants for a
 * plain message, a format string with arguments, or an attached throwable.
 */
package app.log3;

public interface Logger {
    void verbose(String tag, String msg);

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg);

    /**
     * A call with only a tag and one string binds to debug(tag, msg), because Java prefers the
     * fixed-arity overload over the varargs one.
     */
    void debug(String tag, String format, Object... args);

    void error(String tag, String format, Object... args);

    void error(String tag, Throwable tr);

    void verboseWithThrowable(String tag, String msg, Throwable tr);

    void debugWithThrowable(String tag, String msg, Throwable tr);

    void infoWithThrowable(String tag, Throwable tr);

    void info(String tag, String format, Object... args);

    void fatal(String tag, String msg);

    void warnWithThrowable(String tag, Throwable tr);

    void errorWithThrowable(String tag, String msg, Throwable tr);

    void fatalWithThrowable(String tag, String msg, Throwable tr);

    void verboseAll(String tag, String format, Object... args);

    void warnAll(String tag, String format, Object... args);
}
