/*
 * Sends each IrisLogger level to the matching log.Logger method, passing the tag and message
 * unchanged; the IrisDownloadManager constructor installs it as the sink.
 */
package xmg.mobilebase.iris;

import androidx.annotation.NonNull;

import log.Logger;

public class IrisLogSink implements IrisLogger.LogSink{
    @Override
    public void info(@NonNull String tag, @NonNull String message) {
        Logger.info(tag, message);
    }

    @Override
    public void warn(@NonNull String tag, @NonNull String message) {
        Logger.warn(tag, message);
    }

    @Override
    public void debug(@NonNull String tag, @NonNull String message) {
        Logger.debug(tag, message);
    }

    @Override
    public void error(@NonNull String tag, @NonNull String message, @NonNull Exception e) {
        Logger.error(tag, message, e);
    }
}
