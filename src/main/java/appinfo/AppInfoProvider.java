package appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts of this app as the system shows them.
 */
public final class AppInfoProvider {

    private AppInfoProvider() {
    }

    /**
     * The app's name as the settings lists show it (its label).
     */
    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }
}
