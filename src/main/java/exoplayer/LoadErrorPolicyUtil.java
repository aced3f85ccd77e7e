/*
 * Accepts a load-error policy and a load duration and does nothing with either.
 */
package exoplayer;

import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

public final class LoadErrorPolicyUtil {

    public static void reportLoadError(LoadErrorHandlingPolicy loadErrorHandlingPolicy, long loadDurationMs) {
    }

}
