/*
 * Satisfies IComponentTaskManager with empty methods. It keeps no VitaManager or callbacks, and
 * checkUpdate and clearCache do nothing.
 */
package vita.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xmg.mobilebase.arch.vita.IComponentTaskManager;
import xmg.mobilebase.arch.vita.VitaManager;

public class VitaTaskManagerStub implements IComponentTaskManager {
    @Override
    public void onCreate(@NonNull VitaManager vitaManager) {

    }

    @Override
    public void addCallback(@NonNull Callback callback) {

    }

    @Override
    public void removeCallback(@NonNull Callback callback) {

    }

    @Override
    public void checkUpdate() {

    }

    /**
     * The callback passed here is never invoked, so anything waiting on it receives no answer.
     */
    @Override
    public void checkComponentReady(@Nullable Callback callback) {

    }

    @Override
    public void clearCache() {

    }
}
