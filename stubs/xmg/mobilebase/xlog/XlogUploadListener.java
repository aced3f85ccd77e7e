package xmg.mobilebase.xlog;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Stand-in for the xlog upload SDK (the Java side of the native mars xlog log library, not served).
 * onComplete gets the uploaded files (success) or the failed ones with their errors.
 */
public interface XlogUploadListener {
    void onStart();

    void onProgress(long current, long total);

    void onComplete(boolean success, @NonNull Map<String, String> completed, @NonNull Map<String, String> failed);
}
