package app.patch.report;

import androidx.annotation.Nullable;

/**
 * Where the patch being downloaded is saved (set when its download begins).
 */
public class PatchFileManager {

    @Nullable
    private volatile String patchPath;

    public void setPatchPath(@Nullable String patchPath) {
        this.patchPath = patchPath;
    }

    @Nullable
    public String getPatchPath() {
        return patchPath;
    }
}
