/*
 * Reports the device's network state from Android's connectivity, telephony and WiFi services:
 * whether it is connected, the transport and mobile generation, a signal level, a weak-network
 * verdict, local IPv4 address, operator name and an error code for failed requests. The
 * weak-network checks combine the active NetworkInfo, the 2G/3G/4G subtype tests and
 * getSignalLevel, which reads either the WiFi RSSI or the cellular level cached by
 * SignalStrengthListener. A remote-config flag picks between a path that reuses one NetworkInfo
 * and a fallback that re-queries the services for every test. Each connected and weak verdict is
 * also compared with the NetworkApi cached status, and about one mismatch in a hundred is
 * reported. registerSignalListener must run first for the cellular level to change from its
 * default.
 */
package com.melvetor.bg.base.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.arch.core.util.Function;
import androidx.core.content.ContextCompat;

import app.config6.AppContext;
import app.network9.NetworkErrorCodes;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.network.NetworkApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Random;

public class NetStatusUtil {
    /**
     * Written outside this class; a mismatch report sends whether this time is within 500 ms of
     * now.
     */
    public static volatile long lastStatusCacheTime;
    /**
     * Built on the first getErrorCode call and reused by later calls.
     */
    static volatile Function<Context, Integer> connectionTypeFunction;
    private static SignalStrengthListener signalListener = null;
    /**
     * Cellular level from the listener, which SignalStrength.getLevel keeps in 0–4; until an
     * update arrives the default 5 is above any threshold up to 5, so 3G/4G is not judged weak.
     */
    private static int signalStrengthLevel = 5;
    /**
     * A level strictly below this counts as weak; with the default 2, levels 0 and 1 are weak and
     * 2–4 are not.
     */
    private static int weakLevelThreshold = 2;

    /**
     * Copies each signal update into signalStrengthLevel, which getSignalLevel returns for
     * non-WiFi networks.
     */
    public static class SignalStrengthListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            Context context = AppContext.getContext();
            // Updates are kept only on API 23+ with READ_PHONE_STATE granted; otherwise the
            // previous level stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") ==
                            PackageManager.PERMISSION_GRANTED) {
                try {
                    // If getLevel throws, the failure is logged and the last stored level is kept.
                    int level = signalStrength.getLevel();
                    signalStrengthLevel = level;
                } catch (Exception exception) {
                    Log.errorWithThrowable("MicroMsg.NetStatusUtil", "signalStrength.getLevel", exception);
                }
            }
        }
    }

    public static void registerSignalListener() {
        // Nothing is registered below API 23, so signalStrengthLevel keeps its default
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // A null manager leaves nothing registered and the level keeps its default.
        TelephonyManager manager = getTelephonyManager(AppContext.getContext());
        if (manager != null) {
            // The listener must exist before listen is called with it.
            ensureSignalListener();
            manager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    public static void ensureSignalListener() {
        // Creates the listener once and keeps it in a static field, so repeated registration
        // reuses the same instance.
        if (signalListener == null) {
            // The no-argument PhoneStateListener constructor binds to the calling thread's Looper,
            // so a thread without one gets one prepared first.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            signalListener = new SignalStrengthListener();
        }
    }

    public static int getDefaultWeakNetworkStatus() {
        // Uses the threshold last passed to setWeakLevelThreshold, 2 by default.
        return getWeakNetworkStatus(weakLevelThreshold);
    }

    public static void setWeakLevelThreshold(int weakLevelThreshold) {
        NetStatusUtil.weakLevelThreshold = weakLevelThreshold;
    }

    /**
     * @return 1 未联网 2 弱网 3 非弱网
     */
    public static int getWeakNetworkStatus(int levelThreshold) {
        // A missing service or an active network that isn't CONNECTED gives 1; after that a weak
        // verdict gives 2 and anything else gives 3.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) AppContext.getContext().getSystemService("connectivity");
        if (connectivityManager == null) {
            Log.debug("弱网状态", "网络未连接, isWeakNetwork = true");
            return 1;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (!isConnected(networkInfo)) {
            Log.debug("弱网状态", "网络未连接, isWeakNetwork = true");
            return 1;// 网络未连接
        }
        // When the flag is on, the NetworkInfo already fetched is reused; otherwise the fallback
        // queries the services again for each test.
        if (isNetworkInfoReuseEnabled()) {
            if (checkWeakNetwork(levelThreshold, networkInfo)) {
                return 2; // 弱网
            }
        } else {
            if (checkWeakNetworkFallback(levelThreshold)) return 2;
        }
        return 3;// 非弱网
    }

    /**
     * WiFi gives a 0–4 level or -1 from getWifiSignalLevel; any other network gives the cached
     * cellular level; a null context or an exception gives 0.
     */
    public static int getSignalLevel() {
        Context context = AppContext.getContext();
        if (context == null) {
            return 0;
        }
        try {
            if (isWifi(context)) {
                return getWifiSignalLevel(context);
            }
            return signalStrengthLevel;
        } catch (Exception exception) {
            Log.errorWithThrowable("MicroMsg.NetStatusUtil", "getStrength", exception);
            return 0;
        }
    }

    /**
     * Returns null for a null context or when the service lookup throws; the failure is logged.
     */
    public static TelephonyManager getTelephonyManager(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return (TelephonyManager) context.getSystemService("phone");
        } catch (SecurityException securityException) {
            Log.errorWithThrowable("MicroMsg.NetStatusUtil", "getTelephonyManager", securityException);
        } catch (Exception exception) {
            Log.errorWithThrowable("MicroMsg.NetStatusUtil", "getTelephonyManager", exception);
        }
        return null;
    }

    /**
     * Returns the WiFi connection info only when the active network is WiFi; null when there is no
     * network, it is not WiFi, a service is missing, or a lookup throws.
     */
    public static WifiInfo getWifiInfo(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService("connectivity");
            if (connectivityManager == null) {
                return null;
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return null;
            }
            // null means not on WiFi or no connection info.
            if (ConnectivityManager.TYPE_WIFI != networkInfo.getType()) {
                return null;
            }
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
            if (wifiManager == null) {
                return null;
            }
            return wifiManager.getConnectionInfo();
        } catch (Exception exception) {
            Log.warn("MicroMsg.NetStatusUtil", exception.getMessage());
            return null;
        }
    }

    /**
     * calculateSignalLevel with 5 levels maps the RSSI into 0–4; -1 means the WiFi manager or its
     * connection info is unavailable.
     */
    public static int getWifiSignalLevel(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        if (wifiManager == null) {
            return -1;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return -1;
        }
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
    }

    public static boolean is2G(Context context) {
        // A null connectivity manager raises an exception here that is caught, so the answer is
        // false.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService("connectivity");
            return is2G(connectivityManager.getActiveNetworkInfo());
        } catch (Exception exception) {
            Log.warn("MicroMsg.NetStatusUtil", exception.getMessage());
            return false;
        }
    }

    /**
     * WiFi and null info are never 2G; only the EDGE, GPRS and CDMA subtypes count.
     */
    private static boolean is2G(NetworkInfo networkInfo) {
        try {
            if (networkInfo == null || networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return false;
            }
            return (networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE ||
                    networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS ||
                    networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA);
        } catch (Exception exception) {
            Log.warn("MicroMsg.NetStatusUtil", exception.getMessage());
            return false;
        }
    }

    public static boolean is3G(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService("connectivity");
            return is3G(connectivityManager.getActiveNetworkInfo());
        } catch (Exception exception) {
            Log.warn("MicroMsg.NetStatusUtil", exception.getMessage());
            return false;
        }
    }

    /**
     * 3G is a non-WiFi subtype from EVDO_0 up to but not including LTE; for example HSPA (10)
     * passes, while LTE (13) and GPRS (1) do not.
     */
    private static boolean is3G(NetworkInfo networkInfo) {
        try {
            if (networkInfo == null || networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                    networkInfo.getSubtype() < TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                    networkInfo.getSubtype() >= TelephonyManager.NETWORK_TYPE_LTE) {
                return false;
            }
            return true;
        } catch (Exception exception) {
            Log.warn("MicroMsg.NetStatusUtil", exception.getMessage());
            return false;
        }
    }

    public static boolean is4G(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService("connectivity");
            return is4G(connectivityManager.getActiveNetworkInfo());
        } catch (Exception exception) {
            Log.warn("MicroMsg.NetStatusUtil", exception.getMessage());
            return false;
        }
    }

    /**
     * Any non-WiFi subtype at or above LTE counts as 4G, so LTE (13) and later values such as NR
     * (20) pass.
     */
    private static boolean is4G(NetworkInfo networkInfo) {
        try {
            if (networkInfo == null || networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                    networkInfo.getSubtype() < TelephonyManager.NETWORK_TYPE_LTE) {
                return false;
            }
            return true;
        } catch (Exception exception) {
            Log.warn("MicroMsg.NetStatusUtil", exception.getMessage());
            return false;
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager == null) {
            return false;
        }
        return isConnected(connectivityManager.getActiveNetworkInfo());
    }

    /**
     * The answer comes only from the info's CONNECTED state; the NetworkApi cached value is read
     * just to spot and report disagreement.
     */
    public static boolean isConnected(NetworkInfo networkInfo) {
        NetworkInfo connectedInfo = networkInfo;
        if (connectedInfo == null) {
            return false;
        }
        boolean retIsConnect = connectedInfo.getState() == NetworkInfo.State.CONNECTED;
        boolean cachedIsConnect = ModuleApi.get(NetworkApi.class).netStatus().isConnected();
        if (retIsConnect != cachedIsConnect) {
            Log.debug("MicroMsg.NetStatusUtil", "cached isConnect status is not correct , %s , %s", retIsConnect, cachedIsConnect);
            // nextInt(100) equals 99 for one value in a hundred, so about 1% of mismatches are
            // reported.
            if (new Random().nextInt(100) == 99) {
                // The report message carries whether the cached status was stored within the last
                // 500 ms.
                boolean sameStatus = Math.abs(System.currentTimeMillis() - lastStatusCacheTime) < 500;
                ModuleApi.get(ReportApi.class).newMarmot().groupId(11000).tag("net_dorraro_cached").message(String.valueOf(sameStatus)).report();
            }
        }
        return retIsConnect;
    }

    /**
     * Checks in order: not connected is weak, WiFi is not, 2G is weak, 3G/4G is weak when the
     * signal level is below the threshold, and any other type is not. For example, 4G at level 1
     * with threshold 2 is weak; at level 2 it is not.
     */
    private static boolean checkWeakNetwork(int levelThreshold, NetworkInfo networkInfo) {
        boolean retIsWeakNetwork;
        if (isConnected(networkInfo)) {
            if (isWifi(networkInfo)) {
                Log.debug("弱网状态", "WiFi 网络, isWeakNetwork = false");
                retIsWeakNetwork = false;
            } else if (is2G(networkInfo)) {
                Log.debug("弱网状态", "2G 网络, isWeakNetwork = true");
                retIsWeakNetwork = true;
            } else if (is3G(networkInfo) || is4G(networkInfo)) {
                int signalLevel = getSignalLevel();
                Log.debug("弱网状态", "%s 网络, level = %s, isWeakNetwork = %s", is3G(networkInfo) ? "3G" : "4G", signalLevel, signalLevel < levelThreshold);
                // 3G/4G 信号等级低于阈值时视为弱网
                retIsWeakNetwork = signalLevel < levelThreshold;
            } else {
                retIsWeakNetwork = false;
            }
        } else {
            Log.debug("弱网状态", "网络未连接, isWeakNetwork = true");
            retIsWeakNetwork = true;
        }
        Log.debug("弱网状态", "其他网络, isWeakNetwork = false");
        boolean returnIsWeakNetwork = retIsWeakNetwork;
        // The cached value is only compared and sampled for reporting; it never changes the
        // returned verdict.
        boolean cachedIsWeakNetwork = ModuleApi.get(NetworkApi.class).netStatus().isWeakNetwork();
        if (returnIsWeakNetwork != cachedIsWeakNetwork) {
            Log.debug("MicroMsg.NetStatusUtil", "cached isWeakNetwork status is not correct , %s , %s", returnIsWeakNetwork, cachedIsWeakNetwork);
            if (new Random().nextInt(100) == 99) {
                boolean sameStatus = Math.abs(System.currentTimeMillis() - lastStatusCacheTime) < 500;
                ModuleApi.get(ReportApi.class).newMarmot().groupId(11000).tag("net_dorraro_cached").message(String.valueOf(sameStatus)).report();
            }
        }
        return retIsWeakNetwork;
    }

    /**
     * Re-queries the services for every test, and later tests overwrite earlier ones, so the order
     * decides the result. With no network, getNetworkType returns -1 and the subtype tests fail,
     * so the disconnected true stands. A connected 2G network sets true, and a 3G/4G network is
     * replaced by the level comparison.
     */
    private static boolean checkWeakNetworkFallback(int levelThreshold) {
        Context context = AppContext.getContext();
        boolean retIsWeakNetwork;
        if (!isConnected(context)) {
            Log.debug("弱网状态", "网络未连接, isWeakNetwork = true");
            retIsWeakNetwork = true;
        } else {
            retIsWeakNetwork = false;
        }
        if (is2G(context)) {
            Log.debug("弱网状态", "2G 网络, isWeakNetwork = true");
            retIsWeakNetwork = true;
        }
        if (isWifi(context)) {
            Log.debug("弱网状态", "WiFi 网络, isWeakNetwork = false");
            retIsWeakNetwork = false;
        }
        // The level check runs last, so on 3G/4G it alone decides the verdict.
        if (is3G(context) || is4G(context)) {
            int signalLevel = getSignalLevel();
            Log.debug("弱网状态", "%s 网络, level = %s, isWeakNetwork = %s", is3G(context) ? "3G" : "4G", signalLevel, signalLevel < levelThreshold);
            // 3G/4G 信号等级低于阈值时视为弱网
            retIsWeakNetwork = signalLevel < levelThreshold;
        }
        Log.debug("弱网状态", "其他网络, isWeakNetwork = false");
        boolean returnIsWeakNetwork = retIsWeakNetwork;
        boolean cachedIsWeakNetwork = ModuleApi.get(NetworkApi.class).netStatus().isWeakNetwork();
        if (returnIsWeakNetwork != cachedIsWeakNetwork) {
            Log.debug("MicroMsg.NetStatusUtil", "cached isWeakNetwork status is not correct , %s , %s", returnIsWeakNetwork, cachedIsWeakNetwork);
            if (new Random().nextInt(100) == 99) {
                boolean sameStatus = Math.abs(System.currentTimeMillis() - lastStatusCacheTime) < 500;
                ModuleApi.get(ReportApi.class).newMarmot().groupId(11000).tag("net_dorraro_cached").message(String.valueOf(sameStatus)).report();
            }
        }
        return retIsWeakNetwork;
    }

    public static boolean isWeakNetwork() {
        // Uses the stored threshold, 2 unless setWeakLevelThreshold changed it.
        return isWeakNetworkForThreshold(weakLevelThreshold);
    }

    public static boolean isWeakNetworkForThreshold(int levelThreshold) {

        // 如果没连网，视为弱网

        if (isNetworkInfoReuseEnabled()) {
            ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getContext()
                    .getSystemService("connectivity");
            if (connectivityManager == null) {
                Log.debug("弱网状态", "网络未连接, isWeakNetwork = true");
                // 网络未连接
                return true;
            }
            // A null active network reaches checkWeakNetwork, which treats it as not connected and
            // so as weak.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            return checkWeakNetwork(levelThreshold, networkInfo);
        }
        return checkWeakNetworkFallback(levelThreshold);
    }

    /**
     * 根据 NetworkInfo 的类型判断是否是 WIFI.
     *
     * @param context 上下文
     * @return true：是 WIFI；其他（包括断网）：不是 WIFI.
     */
    public static boolean isWifi(Context context) {
        // getNetworkType returns -1 when there is no service or active network, so a disconnected
        // device is not WiFi.
        return isWifiType(getNetworkType(context));
    }

    public static boolean isWifi(NetworkInfo networkInfo) {
        return isWifiType(getNetworkTypeFromInfo(networkInfo));
    }

    public static boolean isWifiType(int networkInfoType) {
        // 0：WIFI
        return networkInfoType == 0;
    }

    private static boolean isNetworkInfoReuseEnabled() {
        // Read on every call, so a config change applies to the next check; the default when unset
        // is false.
        return ModuleApi.get(RemoteConfigApi.class).isFlowControl("reuseNetworkInfo", false);
    }

    private static String formatIpAddress(int i) {
        return "" + (i & 255) + "." + ((i >> 8) & 255) + "." + ((i >> 16) & 255) + "." + ((i >> 24) & 255);
    }

    public static String getLocalIpAddress(Context context) {
        // Returned unchanged when there is no service, no connected network, no matching address
        // or an unlisted network type.
        String ipAddress = "0.0.0.0";
        ConnectivityManager connectManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectManager == null) {
            return ipAddress;
        }
        NetworkInfo info = connectManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ipAddress;
        }
        // On mobile, returns the first non-loopback IPv4 address across all interfaces, in the
        // order the enumeration yields them.
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    NetworkInterface intf = en.nextElement();
                    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            } catch (Exception ex) {
                Log.errorWithThrowable("MicroMsg.NetStatusUtil", "getLocalHostAddress", ex);
                return ipAddress;
            }
            return ipAddress;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            // On WiFi, the address comes from WifiInfo as a packed int and is formatted by
            // formatIpAddress.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm.getConnectionInfo();
            if (wifiInfo != null) {
                int addr = wifiInfo.getIpAddress();
                ipAddress = formatIpAddress(addr);
                return ipAddress;
            }

        } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            // Ethernet uses the same interface scan as the mobile branch.
            return getIpv4Address();
        }
        return ipAddress;
    }

    /**
     * Scans every interface for its first non-loopback IPv4 address; a SocketException while
     * listing gives the default.
     */
    private static String getIpv4Address() {
        try {
            String ipaddress = "0.0.0.0";
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            ipaddress = inetAddress.getHostAddress();
                            return ipaddress;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            // ignored, fall back to the default address
        }

        return "0.0.0.0";
    }

    /**
     * -1 means no service or no active network, 0 WiFi, 1–8 and 10 a known APN name, and 9 any
     * other mobile network.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connectManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectManager == null) {
            // Connectivity service not found
            return -1;
        }
        NetworkInfo info = connectManager.getActiveNetworkInfo();
        return getNetworkTypeFromInfo(info);
    }

    private static int getNetworkTypeFromInfo(NetworkInfo info) {
        if (info == null) {
            // Network is unavailable
            return -1;
        }
        // WIFI Access
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 0;
        }
        // Mobile network: mapped by APN name, anything else is 9
        if (info.getExtraInfo() != null) {
            // APN names are matched ignoring case, so "CMNET" and "cmnet" both give 6; a null
            // extra info gives 9.
            if (info.getExtraInfo().equalsIgnoreCase("uninet")) {
                return 1;
            } else if (info.getExtraInfo().equalsIgnoreCase("uniwap")) {
                return 2;
            } else if (info.getExtraInfo().equalsIgnoreCase("3gwap")) {
                return 3;
            } else if (info.getExtraInfo().equalsIgnoreCase("3gnet")) {
                return 4;
            } else if (info.getExtraInfo().equalsIgnoreCase("cmwap")) {
                return 5;
            } else if (info.getExtraInfo().equalsIgnoreCase("cmnet")) {
                return 6;
            } else if (info.getExtraInfo().equalsIgnoreCase("ctwap")) {
                return 7;
            } else if (info.getExtraInfo().equalsIgnoreCase("ctnet")) {
                return 8;
            } else if (info.getExtraInfo().equalsIgnoreCase("LTE")) {
                return 10;
            }
        }
        return 9;
    }

    /**
     * Uses the stored weak threshold, and the reuse flag picks between the shared-info check and
     * the fallback, as in getWeakNetworkStatus.
     */
    private static Integer getNetworkErrorCode(Context context) {
        ConnectivityManager connectManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // 1001: 未联网, 1002: 弱网, null: 网络正常
        Integer network = 1001;
        if (connectManager == null) {
            return network;
        }
        NetworkInfo info = connectManager.getActiveNetworkInfo();
        if (!isConnected(info)) {
            return network;
        }
        if (isNetworkInfoReuseEnabled()) {
            if (checkWeakNetwork(weakLevelThreshold, info)) {
                return 1002;
            }
        } else {
            if (checkWeakNetworkFallback(weakLevelThreshold)) {
                return 1002;
            }
        }
        return null;
    }

    public static int getErrorCode(Throwable throwable) {
        // The function passes each context to getNetworkErrorCode, so the 1001/1002/null result
        // goes with the throwable to NetworkErrorCodes.
        if (connectionTypeFunction == null) {
            connectionTypeFunction = context -> getNetworkErrorCode(context);
        }
        return NetworkErrorCodes.getErrorCodeWithContext(throwable, connectionTypeFunction);
    }

    public static String getOperatorName(Context context) {
        // Returns an empty string when no telephony manager can be obtained.
        TelephonyManager telManager = getTelephonyManager(context);
        if (telManager != null) {
            return telManager.getNetworkOperatorName();
        }
        return "";
    }
}
