/*
 * Supplies the default logger, an anonymous implementation that writes straight to
 * android.util.Log at the matching level. Plain-message methods drop the call unless both tag and
 * message are non-null. Varargs methods format the message with String.format first. Throwable
 * methods need only a tag, turn a null message into "" and pass the throwable so its stack trace
 * is printed.
 */
package logfactory;

import android.util.Log;

public class DefaultLoggerFactory implements LoggerFactory {
    @Override
    public app.log3.Logger createLogger() {

        // A fresh stateless instance is returned on every call, so callers may cache one or create
        // many.
        return new app.log3.Logger() {
            @Override
            public void d(String tag, String msg, Object... args) {
                if(tag != null && msg != null) {
                    // String.format runs before logging, so a pattern that does not match its
                    // arguments throws IllegalFormatException to the caller, and "%d" with no args
                    // does too.
                    Log.d(tag, String.format(msg, args));
                }
            }

            @Override
            public void warn(String tag, String msg) {
                if(tag != null && msg != null) {
                    // A null message is dropped silently rather than logged as "null".
                    Log.w(tag, msg);
                }
            }

            @Override
            public void errorWithThrowable(String tag, String msg, Throwable throwable) {
                if(tag != null) {
                    // Only the tag is checked here, since Log accepts a null throwable and the
                    // message is replaced by "" when null.
                    Log.e(tag, msg == null ? "" : msg, throwable);
                }
            }

            @Override
            public void info(String tag, String msg) {
                if(tag != null && msg != null) {
                    Log.i(tag, msg);
                }
            }

            @Override
            public void warnWithThrowable(String tag, String msg, Throwable throwable) {
                if(tag != null) {
                    Log.w(tag, msg == null ? "" : msg, throwable);
                }
            }

            @Override
            public void v(String tag, String msg, Object... args) {
                if(tag != null && msg != null) {
                    Log.v(tag, String.format(msg, args));
                }
            }

            @Override
            public void error(String tag, String msg) {
                if(tag != null && msg != null) {
                    // Error-level calls with a null message are dropped like the other plain
                    // variants, unlike errorWithThrowable, which logs "".
                    Log.e(tag, msg);
                }
            }

            @Override
            public void warnThrowable(String tag, Throwable throwable) {
                if(tag != null) {
                    // The empty message leaves the throwable's own text and stack trace as the
                    // whole entry.
                    Log.w(tag, "", throwable);
                }
            }

            @Override
            public void i(String tag, String msg, Object... args) {
                if(tag != null && msg != null) {
                    // Same format-then-log path as d and v, at info level.
                    Log.i(tag, String.format(msg, args));
                }
            }

            @Override
            public void d(String tag, String msg) {
                if(tag != null && msg != null) {
                    Log.d(tag, msg);
                }
            }

            @Override
            public void infoThrowable(String tag, Throwable throwable) {
                if(tag != null) {
                    // Info-level counterpart of warnThrowable; the entry holds only the throwable.
                    Log.i(tag, "", throwable);
                }
            }

            @Override
            public void w(String tag, String msg, Object... args) {
                if(tag != null && msg != null) {
                    Log.w(tag, String.format(msg, args));
                }
            }

            @Override
            public void e(String tag, String msg, Object... args) {
                if(tag != null && msg != null) {
                    // Formatting happens even at error level, so bad format arguments throw here
                    // too.
                    Log.e(tag, String.format(msg, args));
                }
            }

            @Override
            public void debugWithThrowable(String tag, String msg, Throwable throwable) {
                if(tag != null) {
                    // Debug entries with a throwable still go through Log.d, so whether they
                    // appear depends on the device's log level for the tag.
                    Log.d(tag, msg == null ? "" : msg, throwable);
                }
            }

            @Override
            public void e(String tag, Throwable throwable) {
                if(tag != null) {
                    // This overload takes no message, so the entry holds only the throwable.
                    Log.e(tag, "", throwable);
                }
            }

            @Override
            public void verbose(String tag, String msg) {
                if(tag != null && msg != null) {
                    Log.v(tag, msg);
                }
            }

            @Override
            public void infoWithThrowable(String tag, String msg, Throwable throwable) {
                if(tag != null) {
                    // Mirrors warnWithThrowable and debugWithThrowable at info level.
                    Log.i(tag, msg == null ? "" : msg, throwable);
                }
            }
        };
    }
}
