/*
 * Contract for supplying optional custom key-value data, flushing, and accepting an AnrInfo
 * through setCallback.
 */
package app.crash.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import app.anr.AnrInfo;

public interface CrashInfoProvider {
    @Nullable
    Map<String, String> getCustomData();
    void flush();
    void setCallback(@NonNull AnrInfo info);
}
