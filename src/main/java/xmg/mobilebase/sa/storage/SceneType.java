package xmg.mobilebase.sa.storage;

import androidx.annotation.NonNull;

/**
 * Storage scene: each scene keeps its files in its own sub-directory of the app's cache, data and
 * files dirs (app.storage4.StorageHelper).
 */
public enum SceneType {
    ALMIGHTY("almighty"),
    BASIC_SUPPORT("basic_support");

    @NonNull
    private final String dir;

    SceneType(@NonNull String dir) {
        this.dir = dir;
    }

    @NonNull
    public String getDir() {
        return dir;
    }
}
