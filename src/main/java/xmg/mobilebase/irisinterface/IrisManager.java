package xmg.mobilebase.irisinterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The download engine behind IrisClient; IrisClient creates one from the class registered with it.
 */
public interface IrisManager<Q, R> {
    @NonNull
    IrisCallerHolder<R> createCaller(@NonNull Q request);

    @Nullable
    IrisCallerInfo getIrisCallerInfo(@NonNull String id);

    boolean resume(@NonNull String id, @Nullable IrisCallback<R> callback);

    boolean updatePriority(@NonNull String id, int newIrisPriority);

    void remove(@NonNull String id);
}
