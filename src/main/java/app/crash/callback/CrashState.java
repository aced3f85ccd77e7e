/*
 * Exposes crash-related process state: per-index extras, status and timestamp, package, process
 * and session names, and background, debug and reported flags; markReported is the only mutator
 * declared.
 */
package app.crash.callback;

import androidx.annotation.Nullable;

import java.util.Map;

public interface CrashState {
    boolean isAlive();

    @Nullable
    Map<String, String> getExtras(int index);

    int getStatus(int index);

    long getTimestamp(int index);

    String getPackageName();

    @Nullable
    String getProcessName();

    @Nullable
    String getSessionId();

    boolean isReported();
    boolean isBackground();
    boolean isDebug();
    void markReported();
}
