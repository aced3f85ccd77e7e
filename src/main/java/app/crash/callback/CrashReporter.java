/*
 * Crash reporting contract: optional custom data, optional extras derived from a given Throwable,
 * and report, which receives an ExceptionBean.
 */
package app.crash.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import xmg.mobilebase.apm.crash.data.ExceptionBean;

public interface CrashReporter {
    @Nullable
    Map<String, String> getCustomData();
    @Nullable
    Map<String, String> getThrowableExtras(@NonNull Throwable throwable);
    void report(@NonNull ExceptionBean bean);
}
