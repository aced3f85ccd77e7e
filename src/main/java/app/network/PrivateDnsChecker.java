package app.network;

import android.net.LinkProperties;
import android.os.Build;

public class PrivateDnsChecker {
    /**
     * Returns false below API 28 or for null properties. The version check keeps the API 28 call
     * from running on older devices.
     */
    public static boolean isPrivateDnsActive(LinkProperties linkProperties) {
        // Private DNS state is only available from API level 28.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && linkProperties != null &&
                PrivateDnsCompat.isPrivateDnsActive(linkProperties);
    }
}
