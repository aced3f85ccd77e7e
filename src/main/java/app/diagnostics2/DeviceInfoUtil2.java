package app.diagnostics2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

/**
 * Network and storage facts for crash and ANR reports.
 */
public class DeviceInfoUtil2 {

    /** Whether the active network is connected; false without a ConnectivityManager. */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Free bytes on the data partition (where the app keeps its files); -1 when unreadable. */
    public static long getDataStorageSize() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            return statFs.getAvailableBytes();
        } catch (RuntimeException e) {
            return -1L;
        }
    }
}
