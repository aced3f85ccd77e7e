package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.annotation.Nullable;

/**
 * Facts about the installed app build.
 */
public final class AppInfoProvider {

    private AppInfoProvider() {
    }

    /**
     * True when the build is a release build (not debuggable) and release is asked, or a
     * debuggable build and release is false.
     */
    public static boolean check(@Nullable Context context, boolean release) {
        if (context == null) {
            return false;
        }
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return release != debuggable;
    }
}
