package xmg.mobilebase.arch.vita;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A manager of the tasks that keep components current, created with the VitaManager it serves.
 */
public interface IComponentTaskManager {

    void onCreate(@NonNull VitaManager vitaManager);

    void addCallback(@NonNull Callback callback);

    void removeCallback(@NonNull Callback callback);

    void checkUpdate();

    void checkComponentReady(@Nullable Callback callback);

    void clearCache();

    /**
     * Told about the tasks' progress.
     */
    interface Callback {
    }
}
