/*
 * Declares how to resolve the cache, data and files directories for a given scene type inside an
 * app's storage.
 */
package app.storage4;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

import xmg.mobilebase.sa.storage.SceneType;

public interface StorageDirProvider {

    @NonNull
    File getCacheDir(@NonNull Context context, @NonNull SceneType sceneType);

    @NonNull
    File getDataDir(@NonNull Context context, @NonNull SceneType sceneType);

    @NonNull
    File getFilesDir(@NonNull Context context, @NonNull SceneType sceneType);
}
