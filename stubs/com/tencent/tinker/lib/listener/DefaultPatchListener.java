package com.tencent.tinker.lib.listener;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for Tinker's DefaultPatchListener (Tinker hot patching is not served). Patches can't be
 * applied here, so a received patch is refused: PATCH_NOT_EXIST for a missing file, else
 * PATCH_DISABLED.
 */
public class DefaultPatchListener {
    public static final int PATCH_NOT_EXIST = -2;
    public static final int PATCH_DISABLED = -1;

    protected final Context context;

    public DefaultPatchListener(Context context) {
        this.context = context;
    }

    public int onPatchReceived(String path) {
        if (path == null || !new File(path).isFile()) {
            return PATCH_NOT_EXIST;
        }
        return PATCH_DISABLED;
    }
}
