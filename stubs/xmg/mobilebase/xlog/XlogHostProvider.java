package xmg.mobilebase.xlog;

import androidx.annotation.NonNull;

/**
 * Stand-in for the xlog upload SDK (the Java side of the native mars xlog log library, not served).
 * Upload host plus the host that receives log reports.
 */
public abstract class XlogHostProvider implements XlogUploadConfig {
    @NonNull
    public abstract String getLogHost();
}
