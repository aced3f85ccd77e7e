/*
 * Keeps a process-wide cached NetworkSnapshot and WifiInfo, which are replaced by a single shared
 * task handed to the thread pool under ThreadBiz.Network. The static initializer requests the
 * first refresh when the class loads, and callers request later ones through refreshCache. Until a
 * refresh has run, each getter logs that the cache is not initialized but still returns the
 * default snapshot's values. The getters only read whichever snapshot reference is current.
 */
package app.network3;

import android.net.wifi.WifiInfo;

import log.Logger;
import xmg.mobilebase.threadpool.TaskUtils;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadGuard;
import xmg.mobilebase.threadpool.ThreadPool;
import xmg.mobilebase.threadpool.ThreadTask;

public class NetworkInfoCache {


    /**
     * Starts as a default snapshot, with connected true and the type fields at -1, so getters have
     * values before the first refresh runs.
     */
    private static NetworkSnapshot snapshot = new NetworkSnapshot();


    private static WifiInfo wifiInfo = null;
    private static boolean initialized = false;

    // Must be initialized before the static block below posts it.
    private static final Runnable refreshTask = new ThreadTask() {
        @Override
        public void run() {
            snapshot = NetworkStatus.getNetworkInfo();

            wifiInfo = NetworkStatus.getWifiInfo();
            // Set by the first completed refresh and never cleared, so checkInitialized stays
            // silent from then on.
            if (!initialized) {
                initialized = true;
            }
            Logger.debugf("NetworkUtils.NetworkCacheUtils", "refreshCache, statisticsNetType:%s, netTypeForStatString:%s", snapshot.getNetTypeForStat(), snapshot.netTypeForStatString);
        }

        @Override
        public boolean isUrgent() {
            // Urgency is decided by ThreadGuard for this task instance.
            return ThreadGuard.accept(this);
        }

        @Override
        public String getTaskName() {
            return TaskUtils.findTaskName(this);
        }
    };


    static {
        refreshCache("init_cache_utils");
    }

    /**
     * Only logs and does not block or throw, so a caller that reads too early simply gets the
     * default snapshot's values.
     */
    private static void checkInitialized(String methodName) {
        if (!initialized) {
            Logger.debugf("NetworkUtils.NetworkCacheUtils", "%s from NetworkCacheUtils but cache not init", methodName);
        }

    }

    public static int getNetType() {
        checkInitialized("getNetType");
        return snapshot.getNetType();
    }

    public static int getNetTypeForStat() {
        checkInitialized("getNetTypeForStat");
        return snapshot.getStatisticsNetType();
    }

    public static int getNetWorkType() {
        checkInitialized("getNetWorkType");
        return snapshot.getNetWorkType();
    }

    public static int getStatisticsNetType() {
        checkInitialized("getStatisticsNetType");
        return snapshot.getNetTypeForStat();
    }


    public static boolean isConnected() {
        checkInitialized("isConnected");
        return snapshot.isConnected();
    }

    public static boolean isWifi() {
        checkInitialized("isWifi");
        return snapshot.isWifi();
    }

    /**
     * Every call posts the same refreshTask instance, and the reason argument is not passed along.
     */
    public static void refreshCache(String reason) {
        ThreadPool.getInstance().postTask(ThreadBiz.Network, "NetworkCacheUtils#refreshCache", refreshTask);
    }


}
