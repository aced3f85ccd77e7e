/*
 * Routes each log call to the matching level of the current sink, or to the matching
 * android.util.Log method when no sink is set. The sink sits in a volatile static field, so a sink
 * set on one thread is seen by the next call on any other thread.
 */
package xmg.mobilebase.iris;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Static log facade of the Iris download library. Every line goes to the installed LogSink;
 * until IrisDownloadManager installs one, lines go to android.util.Log. log() is the info level.
 */
public final class IrisLogger {

    /**
     * Receives each log line with its level.
     */
    public interface LogSink {
        void info(@NonNull String tag, @NonNull String message);

        void warn(@NonNull String tag, @NonNull String message);

        void debug(@NonNull String tag, @NonNull String message);

        void error(@NonNull String tag, @NonNull String message, @NonNull Exception e);
    }

    @Nullable
    private static volatile LogSink logSink;

    private IrisLogger() {
    }

    /**
     * Passing null sends every later line back to android.util.Log.
     */
    public static void setLogSink(@Nullable LogSink sink) {
        logSink = sink;
    }

    public static void log(@NonNull String tag, @NonNull String message) {
        info(tag, message);
    }

    public static void info(@NonNull String tag, @NonNull String message) {
        // Each level reads the field once into a local, so a sink cleared between the null check
        // and the call cannot cause a NullPointerException.
        LogSink sink = logSink;
        if (sink != null) {
            sink.info(tag, message);
        } else {
            Log.i(tag, message);
        }
    }

    public static void warn(@NonNull String tag, @NonNull String message) {
        LogSink sink = logSink;
        if (sink != null) {
            sink.warn(tag, message);
        } else {
            Log.w(tag, message);
        }
    }

    public static void debug(@NonNull String tag, @NonNull String message) {
        LogSink sink = logSink;
        if (sink != null) {
            sink.debug(tag, message);
        } else {
            Log.d(tag, message);
        }
    }

    /**
     * error is the only level that passes an exception on, to the sink or to Log.e.
     */
    public static void error(@NonNull String tag, @NonNull String message, @NonNull Exception e) {
        LogSink sink = logSink;
        if (sink != null) {
            sink.error(tag, message, e);
        } else {
            Log.e(tag, message, e);
        }
    }
}
