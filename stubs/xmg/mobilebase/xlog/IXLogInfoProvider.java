package xmg.mobilebase.xlog;

import androidx.annotation.NonNull;

/**
 * Stand-in for the xlog upload SDK (the Java side of the native mars xlog log library, not served).
 * Upload host plus the API host the upload requests are signed against.
 */
public interface IXLogInfoProvider extends XlogUploadConfig {
    @NonNull
    String getApiHost();
}
