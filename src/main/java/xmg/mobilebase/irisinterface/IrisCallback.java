package xmg.mobilebase.irisinterface;

import androidx.annotation.NonNull;

/**
 * Result and progress callback of one Iris download.
 */
public interface IrisCallback<T> {
    void onCompleted(@NonNull T result);

    void onProgress(long current, long total);
}
