/*
 * Gives out TagLoggers, each holding one tag, and sends every call through a single shared gate. A
 * message reaches the current Logger backend only when visibleAnyway is set or the current
 * PrintPolicy accepts its level. Backend and policy are volatile and are replaced through
 * functions that receive the present one, so a replacement can wrap it rather than lose it. The
 * default backend formats the message, appends any throwable's stack trace and prints through
 * Log.println. JSON logging turns the object into a string with the supplied Gson at DEBUG level.
 */
package xmg.mobilebase.arch.foundation.internal;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.IllegalFormatException;

import xmg.mobilebase.arch.foundation.Environment;
import xmg.mobilebase.arch.foundation.Loggers;
import xmg.mobilebase.arch.foundation.function.Function;
import xmg.mobilebase.arch.foundation.function.Supplier;

/**
 * Tagged loggers over a replaceable backend (android.util.Log by default). In prod only warnings
 * and above are printed, unless setVisibleAnyway(true).
 */
public class LoggersImpl implements Loggers {

    private final Environment environment;
    private final Supplier<Gson> gson;
    /**
     * Default backend. Formatting happens here, after the visibility check, so filtered-out calls
     * never pay for String.format or stack trace building.
     */
    private volatile Logger impl = (level, throwable, tag, format, args) -> {
        String msg = format(format, args);
        if (throwable != null) {
            msg = msg + '\n' + Log.getStackTraceString(throwable);
        }
        // Returns Log.println's result, the number of bytes written.
        return Log.println(level, tag, msg);
    };
    private volatile PrintPolicy policy;
    private volatile boolean visibleAnyway;

    public LoggersImpl(Environment environment, Supplier<Gson> gson) {
        this.environment = environment;
        this.gson = gson;
        // environment.isProd() is read on every call, so a later setEnv changes filtering at once.
        // In prod a DEBUG call is dropped and a WARN call passes; outside prod every level passes.
        this.policy = level -> !LoggersImpl.this.environment.isProd() || level >= WARN;
    }

    /**
     * Never throws on bad input. A null format gives "null". No arguments returns the format
     * untouched, so a message such as "100%" is not parsed as a pattern. A mismatch such as "%d"
     * with "x" throws an IllegalFormatException subclass, and the raw format is returned.
     */
    static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }

    @Override
    public TagLogger tag(@Nullable String tag) {
        // A null tag falls back to DEFAULT, so every logger has a tag.
        return new TagLoggerImpl(tag == null ? DEFAULT : tag);
    }

    @Override
    public TagLogger defaultLog() {
        return tag(DEFAULT);
    }

    @Override
    public Loggers replaceImpl(Function<Logger, Logger> impl) {
        // The function receives the current backend so it can decorate it. Returning null keeps
        // the current backend.
        Logger next = impl.apply(this.impl);
        if (next != null) {
            this.impl = next;
        }
        return this;
    }

    @Override
    public Loggers replacePrintPolicy(Function<PrintPolicy, PrintPolicy> policy) {
        // Same contract as replaceImpl: the old policy is passed in, and a null result is ignored.
        PrintPolicy next = policy.apply(this.policy);
        if (next != null) {
            this.policy = next;
        }
        return this;
    }

    @Override
    public Loggers setVisibleAnyway(boolean anyway) {
        this.visibleAnyway = anyway;
        return this;
    }

    private class TagLoggerImpl implements TagLogger {
        private final String tag;

        TagLoggerImpl(String tag) {
            this.tag = tag;
        }

        private TagLogger log(int level, @Nullable Throwable e, String format, Object... args) {
            // visibleAnyway bypasses the policy entirely, so all levels print even in prod.
            if (visibleAnyway || policy.visible(level)) {
                impl.log(level, e, tag, format, args);
            }
            return this;
        }

        @Override
        public TagLogger d(String format, Object... args) {
            return log(DEBUG, null, format, args);
        }

        @Override
        public TagLogger d(@Nullable Object msg) {
            // The message is passed as the format with no arguments, so format() returns it
            // verbatim even when it contains '%'.
            return log(DEBUG, null, String.valueOf(msg));
        }

        @Override
        public TagLogger i(String format, Object... args) {
            return log(INFO, null, format, args);
        }

        @Override
        public TagLogger i(@Nullable Object msg) {
            return log(INFO, null, String.valueOf(msg));
        }

        @Override
        public TagLogger w(String format, Object... args) {
            return log(WARN, null, format, args);
        }

        @Override
        public TagLogger w(@Nullable Object msg) {
            return log(WARN, null, String.valueOf(msg));
        }

        @Override
        public TagLogger w(@Nullable Throwable e, String format, Object... args) {
            return log(WARN, e, format, args);
        }

        @Override
        public TagLogger json(Object obj) {
            // Serialization runs before the visibility check, so the Gson cost is paid even when
            // the line is dropped.
            return log(DEBUG, null, gson.get().toJson(obj));
        }

        @Override
        public TagLogger json(int indent, Object obj) {
            return json(obj);
        }

        @Override
        public TagLogger e(String fmt, Object... args) {
            return log(ERROR, null, fmt, args);
        }

        @Override
        public TagLogger e(@Nullable Object msg) {
            return log(ERROR, null, String.valueOf(msg));
        }

        @Override
        public TagLogger e(@Nullable Throwable e, String fmt, Object... args) {
            return log(ERROR, e, fmt, args);
        }

        @Override
        public TagLogger wtf(String format, Object... args) {
            return log(WTF, null, format, args);
        }

        @Override
        public TagLogger wtf(@Nullable Object msg) {
            return log(WTF, null, String.valueOf(msg));
        }

        @Override
        public TagLogger wtf(@Nullable Throwable e, String format, Object... args) {
            return log(WTF, e, format, args);
        }
    }
}
