package app.patch;

import android.content.Context;

import androidx.annotation.NonNull;

import com.tencent.tinker.loader.shareutil.TinkerSpUtils;

import app.config6.AppContext;

/**
 * Facts about the hot patch, kept in Tinker's shared config: the version of the installed patch
 * ("patch_version", 0 when none was installed) and whether the last load succeeded.
 */
public class PatchInfo {

    private static final String KEY_PATCH_VERSION = "patch_version";
    private static final String KEY_LAST_LOAD_SUCCESS = "last_load_success";

    private static class InstanceHolder {
        static final PatchInfo instance = new PatchInfo();
    }

    @NonNull
    public static PatchInfo getInstance() {
        return InstanceHolder.instance;
    }

    private PatchInfo() {
    }

    private static Context context() {
        return AppContext.getContext();
    }

    public long getPatchVersion() {
        return TinkerSpUtils.getLong(context(), KEY_PATCH_VERSION, 0L);
    }

    /**
     * True until a load has been recorded as failed.
     */
    public boolean isLastLoadSuccess() {
        return TinkerSpUtils.getLong(context(), KEY_LAST_LOAD_SUCCESS, 1L) == 1L;
    }

    public void setLastLoadSuccess(boolean success) {
        TinkerSpUtils.putLong(context(), KEY_LAST_LOAD_SUCCESS, success ? 1L : 0L);
    }
}
