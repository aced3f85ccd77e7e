package xmg.mobilebase.xlog;

import androidx.annotation.NonNull;

/**
 * Stand-in for the xlog upload SDK (the Java side of the native mars xlog log library, not served).
 * Where log uploads go.
 */
public interface XlogUploadConfig {
    @NonNull
    String getUploadHost();
}
