/*
 * Gives static network queries that answer from NetworkInfoCache when called on the main thread
 * and from NetworkStatus's lazily built snapshot on any other thread. Loading the class registers
 * NetworkMonitor once, through the static initializer, before any query runs. onNetworkChange
 * updates both sources with the same value, so main-thread and background callers see the change.
 */
package app.network3;

import android.content.Context;
import android.os.Looper;

import listener.FrameListener;
import app.config.NetworkMonitor;

public class NetworkFacade {
    public static String defaultNetwork = "NON_NETWORK";

    static {
        NetworkMonitor.getInstance().register();
    }

    /**
     * A thread without a Looper gets null from myLooper, which never equals the main Looper, so
     * such threads count as background threads.
     */
    public static boolean isMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return true;
        }
        return false;
    }

    public static void registerFrameListener(final FrameListener listener) {
        NetworkMonitor.getInstance().addListener(listener);
    }

    public static int getNetworkType(Context context) {
        if (isMainThread()) {
            return NetworkInfoCache.getNetType();
        } else {
            return NetworkStatus.getNetworkInfo().getNetType();
        }
    }

    public static int getNetworkSubType(Context context) {
        if (isMainThread()) {
            return NetworkInfoCache.getNetTypeForStat();
        } else {
            return NetworkStatus.getNetworkInfo().getStatisticsNetType();
        }
    }

    public static int getSignalStrength(Context context) {
        if (isMainThread()) {
            return NetworkInfoCache.getNetWorkType();
        } else {
            return NetworkStatus.getNetworkInfo().getNetWorkType();
        }
    }

    public static int getIpType() {
        if (isMainThread()) {
            return NetworkInfoCache.getStatisticsNetType();
        } else {
            return NetworkStatus.getNetworkInfo().getNetTypeForStat();
        }
    }

    public static boolean isConnected(Context context) {
        return isConnectedOrForce(context, false);
    }

    /**
     * On the main thread force is ignored and the cached value is returned. Off it, force rebuilds
     * the snapshot synchronously and stores it for later callers.
     */
    public static boolean isConnectedOrForce(Context context, boolean force) {
        if (isMainThread()) {
            return NetworkInfoCache.isConnected();
        } else {
            if (force) {
                return NetworkStatus.refreshNetworkInfo().isConnected();
            }
            return NetworkStatus.getNetworkInfo().isConnected();
        }
    }

    public static boolean isWifi(Context context) {
        if (isMainThread()) {
            return NetworkInfoCache.isWifi();
        } else {
            return NetworkStatus.getNetworkInfo().isWifi();
        }
    }

    /**
     * NetworkStatus is cleared first, so the next off-main query rebuilds its snapshot. The same
     * value also decides there whether cached WifiInfo is dropped.
     */
    public static void onNetworkChange(String value) {
        NetworkStatus.onNetworkChanged(value);
        NetworkInfoCache.refreshCache(value);
    }
}
