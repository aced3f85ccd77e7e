package xmg.mobilebase.irisinterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One caller's download: started with enqueue, picked up again with resume.
 */
public interface IrisCallerHolder<R> {
    /**
     * The request this caller was made from; null for a caller rebuilt from a stored task, which
     * can only be resumed.
     */
    @Nullable
    IrisRequest getCall();

    /**
     * Starts the download and returns its id.
     */
    @NonNull
    String enqueue(@Nullable IrisCallback<R> callback);

    void resume(@Nullable IrisCallback<R> callback);

    @NonNull
    IrisCallerInfo getCallerInfo();
}
