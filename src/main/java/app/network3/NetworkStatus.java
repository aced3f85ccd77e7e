/*
 * Keeps one process-wide cached snapshot of the active network's state. The snapshot is built from
 * ConnectivityManager and, on Android M and later when the auto-detect flag is on, from the active
 * network's capabilities. getNetworkInfo builds it at most once under the class lock,
 * refreshNetworkInfo rebuilds it unconditionally, and onNetworkChanged clears it so the next read
 * rebuilds it. getWifiInfo caches a WifiInfo the same way, but only while the current snapshot
 * reports Wi-Fi.
 */
package app.network3;

import android.app.XmgActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.exp.ExpConfigManager;
import log.Logger;

public class NetworkStatus {

    /**
     * Volatile so the unlocked first read in getNetworkInfo sees a fully built snapshot; null
     * means not yet built or invalidated.
     */
    private static volatile NetworkSnapshot cachedInfo;
    /**
     * Read once at class load; when false, capabilities are never queried and every classifier
     * below receives a null nc.
     */
    public static boolean autoDetectEnabled = ExpConfigManager.getExpProvider().isFlowControl("ab_enable_auto_detect_6040"  ,true);

    @NonNull
    public static NetworkSnapshot getNetworkInfo() {
        NetworkSnapshot local = cachedInfo;
        // Double-checked locking: the second read inside the lock stops two threads that both saw
        // null from each building a snapshot.
        if (local == null) {
            synchronized (NetworkStatus.class) {
                local = cachedInfo;
                if (local == null) {
                    local = fetchNetworkInfo();
                    cachedInfo = local;
                }
            }
        }
        return local;
    }

    @NonNull
    private static NetworkSnapshot fetchNetworkInfo() {
        NetworkSnapshot local = new NetworkSnapshot();
        Context context = XmgActivityThread.getApplication();

        // Any Throwable still yields a non-null snapshot marked disconnected, which is what lets
        // the getters be annotated @NonNull.
        try {
            NetworkInfo activeNetworkInfo = null;
            long startTime = SystemClock.elapsedRealtime();

            ConnectivityManager ccm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (ccm != null) {
                try {
                    // A failure here is only logged; activeNetworkInfo stays null and the snapshot
                    // falls into the disconnected branch below.
                    activeNetworkInfo = ccm.getActiveNetworkInfo();
                } catch (Exception e) {
                    Logger.error("NetworkUtils.NetworkInfoFuture", "getActiveNetworkInfo throw:", e);
                }
            }

            NetworkCapabilities nc = null;
            // getActiveNetwork needs API 23 (M); below that, or with the flag off or no manager,
            // nc stays null.
            if (autoDetectEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ccm != null) {
                Network currentNetwork = ccm.getActiveNetwork();
                if (currentNetwork != null) {
                    nc = ccm.getNetworkCapabilities(currentNetwork);
                }
            }

            // Only the time spent in the ConnectivityManager queries is measured and recorded, not
            // the classification that follows.
            long cost = SystemClock.elapsedRealtime() - startTime;
            AppUtil.recordCost(cost);


            if (activeNetworkInfo != null) {
                local.apnName = NetworkTypeUtils.getNetworkDescription(context, activeNetworkInfo);
                local.connected = NetworkTypeUtils.isNetworkAvailable(activeNetworkInfo, nc);
                local.defaultName = NetworkTypeUtils.getNetworkName(activeNetworkInfo);

                local.netWorkType = NetworkTypeUtils.getNetworkType(activeNetworkInfo);
                local.netType = NetworkTypeUtils.classifyNetwork(activeNetworkInfo);
                local.metered = NetworkTypeUtils.hasCellularTransport(activeNetworkInfo, nc);
                local.roaming = NetworkTypeUtils.is2G(activeNetworkInfo);
                local.captivePortal = NetworkTypeUtils.isThreeG(activeNetworkInfo);
                local.vpn = NetworkTypeUtils.isFourG(activeNetworkInfo);
                local.restricted = NetworkTypeUtils.isFiveG(activeNetworkInfo);
                // wifi and mobile read netType assigned a few lines above, and
                // netTypeForStatString reads statisticsNetType, so these assignments must keep
                // their order.
                local.wifi = NetworkTypeUtils.isWifiTransport(local.netType, nc);
                local.mobile = NetworkTypeUtils.isMobileType(local.netType);
                local.validated = NetworkTypeUtils.isNotMetered(nc);
                local.inactive = NetworkTypeUtils.hasInternetAndValidated(nc);
                local.netTypeForStat = NetworkTypeUtils.classifyNetworkType(activeNetworkInfo, nc);
                local.statisticsNetType = NetworkTypeUtils.getStatisticsType(activeNetworkInfo);
                local.netTypeForStatString = NetworkTypeUtils.getNetworkTypeName(local.statisticsNetType);
                local.detailText = NetworkTypeUtils.getApnName(activeNetworkInfo);
                Logger.infoFormat("NetworkUtils.NetworkInfoFuture", "cache NetworkInfo isConnected:%b, networkType:%d, cost:%d", local.connected, local.netTypeForStat, cost);
            } else {
                local.connected = false;
                Logger.info("NetworkUtils.NetworkInfoFuture", "getActiveNetworkInfo return null, cost:" + cost);
            }
        } catch (Throwable t) {
            local.connected = false;
            Logger.logThrowable("NetworkUtils.NetworkInfoFuture", t);
        }

        return local;
    }

    @NonNull
    public static NetworkSnapshot refreshNetworkInfo() {
        // Replaces the cache without taking the lock, so a concurrent getNetworkInfo may still
        // return the previous snapshot once.
        return cachedInfo = fetchNetworkInfo();
    }

    private static volatile WifiInfo cachedWifiInfo = null;

    public static WifiInfo getWifiInfo() {
        NetworkSnapshot incompleteNetworkInfo = getNetworkInfo();
        // When not on Wi-Fi this returns null without clearing cachedWifiInfo, so an earlier value
        // is served again once Wi-Fi returns, unless a "network_changed" reset happened.
        if (incompleteNetworkInfo.isWifi() == false) {
            return null;
        }

        WifiInfo local = cachedWifiInfo;
        if (local == null) {
            synchronized (NetworkStatus.class) {
                local = cachedWifiInfo;
                if (local == null) {
                    local = NetworkTypeUtils.getWifiInfo(XmgActivityThread.getApplication());
                    cachedWifiInfo = local;
                }
            }
        }
        return local;
    }

    private static String[] cachedValues;

    public static void onNetworkChanged(String reason) {
        cachedInfo = null;
        cachedValues = null;

        // Any other reason drops only the network snapshot and cached values, keeping the cached
        // WifiInfo.
        if ("network_changed".equals(reason)) {
            cachedWifiInfo = null;
        }
    }
}
