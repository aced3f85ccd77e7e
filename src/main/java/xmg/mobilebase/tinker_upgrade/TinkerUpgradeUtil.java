/*
 * Builds the directory where downloaded hot patches wait for install, a fixed sub-directory of the
 * app's internal files dir, and creates it when it is missing.
 */
package xmg.mobilebase.tinker_upgrade;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Where downloaded hot patches are kept before Tinker installs them.
 */
public final class TinkerUpgradeUtil {
    static final String PATCH_DIR = "tinker_upgrade";

    private TinkerUpgradeUtil() {
    }

    @NonNull
    public static String getPatchPath(@NonNull Context context) {
        File dir = new File(context.getFilesDir(), PATCH_DIR);
        // The absolute path is returned whether or not mkdirs succeeded, so callers get the same
        // path on every call.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
