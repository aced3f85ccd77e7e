package xmg.mobilebase.xlog;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stand-in for the xlog upload SDK (the Java side of the native mars xlog log library, not served).
 * What the uploader asks of the app.
 */
public interface XlogUploadDelegate {
    @NonNull
    String getConfig(@NonNull String key);

    boolean isForeground();

    @Nullable
    Pair<String, String> getExtraPair();

    long getCurrentTime();

    @NonNull
    String getChannel();
}
