package xmg.mobilebase.apm.common;

import android.app.Application;
import android.content.pm.ApplicationInfo;

/**
 * Small APM helpers about the running app.
 */
public final class ApmUtils {
    private ApmUtils() {
    }

    /**
     * Whether the app is a debuggable build (false before the APM knows the application).
     */
    public static boolean isDebugBuild() {
        Application app = ApmManager.getInstance().getApplication();
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
