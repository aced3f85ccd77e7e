/*
 * Turns an Android NetworkInfo, and NetworkCapabilities where present, into the integer codes,
 * names and flags the network layer reports. classifyNetwork is the base: it yields -1 with no
 * network, 0 for WIFI, a code taken from the extra-info string for mobile, and 9 otherwise.
 * classifyNetworkType, getApnName and isMobileType build on those codes. The generation checks
 * is2G, isThreeG, isFourG and isFiveG read the mobile subtype, and classifyNetworkType tries them
 * in a fixed order so each network gets one label. Capability checks answer from
 * NetworkCapabilities on API 23 and up, and otherwise fall back to NetworkInfo or to false.
 */
package app.network3;

import android.app.XmgActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config.NetworkMonitor;
import log.Logger;
import app.network5.WifiInfoUtils;
import app.network7.TelephonyHelper;

class NetworkTypeUtils {

    /**
     * Read once when the class loads, so later changes to NetworkFacade.defaultNetwork are not seen
     * here.
     */
    private static final String defaultName = NetworkFacade.defaultNetwork;

    /**
     * Matches extraInfo case-insensitively against eight fixed strings in order, returning 1 to 8
     * for the first hit. A non-matching string then gets 11 if isFiveG holds or 10 for "LTE".
     * Anything else, including a mobile network with null extraInfo, falls to 9. The 5G test sits
     * before the "LTE" string, so a 5G subtype that reports "LTE" still yields 11.
     */
    static int classifyNetwork(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return -1;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return 0;
        } else if (networkInfo.getExtraInfo() != null) {
            if ("uninet".equalsIgnoreCase(networkInfo.getExtraInfo())) {
                return 1;
            }

            if ("uniwap".equalsIgnoreCase(networkInfo.getExtraInfo())) {
                return 2;
            }

            if ("3gwap".equalsIgnoreCase(networkInfo.getExtraInfo())) {
                return 3;
            }

            if ("3gnet".equalsIgnoreCase(networkInfo.getExtraInfo())) {
                return 4;
            }

            if ("cmwap".equalsIgnoreCase(networkInfo.getExtraInfo())) {
                return 5;
            }

            if ("cmnet".equalsIgnoreCase(networkInfo.getExtraInfo())) {
                return 6;
            }

            if ("ctwap".equalsIgnoreCase(networkInfo.getExtraInfo())) {
                return 7;
            }

            if ("ctnet".equalsIgnoreCase(networkInfo.getExtraInfo())) {
                return 8;
            }

            if (isFiveG(networkInfo)) {
                return 11;
            }

            if ("LTE".equalsIgnoreCase(networkInfo.getExtraInfo())) {
                return 10;
            }
        }
        return 9;
    }

    // 999 表示未知
    static int getStatisticsType(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return 999;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return ConnectivityManager.TYPE_WIFI;
        }
        // Mobile codes are the subtype times 1000, e.g. LTE (13) gives 13000, which
        // getNetworkTypeName maps back to "LTE". WIFI returns TYPE_WIFI itself, and a null network
        // or an unknown subtype gives 999, which getNetworkTypeName reports as "UNKNOWN".
        int type = networkInfo.getSubtype();
        if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            return 999;
        }
        return type * 1000;

    }

    /**
     * 获取网络连接名称
     *
     * @param networkInfo networkInfo
     * @return 返回网络名称 WIFI、MOBILE 或 extraInfo（如 LTE、CMWAP），无网络时返回默认名称
     */
    static String getNetworkName(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return defaultName;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        } else if (networkInfo.getExtraInfo() != null) {
            return networkInfo.getExtraInfo();
        } else {
            return "MOBILE";
        }
    }

    /**
     * 获取网络连接名称
     *
     * @param networkInfo networkInfo
     * @return 返回普通网络名称 和详细网络名 WIFI、MOBILE [xxx#UMTS]
     */
    static String getNetworkDescription(Context context, NetworkInfo networkInfo) {
        // A null network yields an empty string and WIFI yields just the type name. Other types
        // yield e.g. "MOBILE [LTE]", or "MOBILE [name#LTE]" when an operator name is found.
        StringBuilder networkDesp = new StringBuilder();

        if (networkInfo != null) {
            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {//如果不是wifi的话，就需要进行进一步地描述
                networkDesp.append(networkInfo.getTypeName()).append(" [");

                String netOperatorName = "";
                // Any failure from the operator lookup is logged and treated as no name, so the
                // description is still built.
                try {
                    netOperatorName = TelephonyHelper.getOperatorName(context, "xmg.mobilebase.android.common.util.InnerNetworkUtils");
                } catch (Throwable throwable) {
                    Logger.error("NetworkUtils.InnerNetworkUtils", "getNetworkInfo throw " + throwable);
                }

                if (!TextUtils.isEmpty(netOperatorName)) {
                    networkDesp.append(netOperatorName).append("#");
                }

                networkDesp.append(networkInfo.getSubtypeName()).append("]");
            } else {
                networkDesp.append(networkInfo.getTypeName());
            }
        }


        return networkDesp.toString();
    }

    static String getApnName(NetworkInfo networkInfo) {
        // Only on API 27 and up, and only for a connected network that classifyNetwork does not call WIFI.
        // extraInfo is returned as is and may be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && networkInfo != null) {
            if (networkInfo.isConnected() && classifyNetwork(networkInfo) != 0) {
                return networkInfo.getExtraInfo();
            }

        }
        return "";
    }

    /**
     * Checks run in this order so each network gets one label: 2G, then 3G, then 5G before 4G
     * (isFourG also excludes 5G), then WIFI by transport or code 0, then 5 for classifyNetwork
     * codes 2, 3, 5 or 7, else 0. Example: a cellular network with an unknown subtype and
     * extraInfo "cmwap" gets code 5 and fails every generation test. Without transport 1 in caps,
     * it returns 5.
     */
    static int classifyNetworkType(NetworkInfo networkInfo, NetworkCapabilities caps) {


        int network = classifyNetwork(networkInfo);
        if (network == -1) {
            return -1;
        } else if (is2G(networkInfo)) {
            return 2;
        } else if (isThreeG(networkInfo)) {
            return 3;
        } else if (isFiveG(networkInfo)) {
            return 6;
        } else if (isFourG(networkInfo)) {
            return 4;
        } else if (isWifiTransport(network, caps)) {
            return 1;
        } else {
            return isMobileType(network) ? 5 : 0;
        }
    }

    static boolean is2G(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return false;
        } else {
            // Only the EDGE, GPRS and CDMA subtypes count, and WIFI never does.
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? false : networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE || networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS || networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA;
        }
    }

    static boolean isThreeG(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return false;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return false;
        } else {
            // Any subtype from EVDO_0 up to, but not including, LTE counts, plus UMTS, which lies
            // below that range.
            return networkInfo.getSubtype() >= TelephonyManager.NETWORK_TYPE_EVDO_0 && networkInfo.getSubtype() < TelephonyManager.NETWORK_TYPE_LTE || networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS;
        }
    }

    static boolean isFourG(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return false;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return false;
        } else if (isFiveG(networkInfo)) {
            return false;
        } else {
            // Once 5G is excluded, any subtype numerically at or above LTE counts, so higher
            // subtype values fall here too.
            return networkInfo.getSubtype() >= TelephonyManager.NETWORK_TYPE_LTE;
        }

    }

    static boolean isFiveG(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return false;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return false;
        } else if (networkInfo.getSubtype() >= TelephonyManager.NETWORK_TYPE_NR) {
            return true;
        } else if (!NetworkMonitor.getInstance().isConnected()) {
            return false;
        } else {
            try {
                // The answer is false whether the context lookup succeeds or throws; a failure is
                // only logged.
                XmgActivityThread.getApplication().getApplicationContext();
                return false;
            } catch (Exception e) {
                Logger.warnf("NetworkUtils.InnerNetworkUtils", "judge is5G occur exception: %s", e.toString());
                return false;
            }
        }
    }

    static boolean isNetworkAvailable(NetworkInfo networkInfo, NetworkCapabilities caps) {
        // Capability 12 on API 23 and up settles it as available. Otherwise, including when caps
        // lack that capability, the answer falls back to NetworkInfo.isConnected().
        if (caps != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && caps.hasCapability(12)) {
            return true;
        } else if (networkInfo == null) {
            return false;
        } else {
            return networkInfo.isConnected();
        }
    }

    static boolean hasInternetAndValidated(NetworkCapabilities caps) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && caps != null) {
            // Both INTERNET and VALIDATED are required. Below API 23 or with null caps the result
            // is always false, with no NetworkInfo fallback.
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } else {
            return false;
        }
    }

    static boolean hasCellularTransport(NetworkInfo networkInfo, NetworkCapabilities caps) {
        // When caps are missing or lack the cellular transport, any non-WIFI NetworkInfo type
        // counts as cellular, and a null NetworkInfo does not.
        if (caps != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return true;
        } else {
            return networkInfo == null ? false : networkInfo.getType() != ConnectivityManager.TYPE_WIFI;
        }
    }

    // 参数为 getStatisticsType 的返回值
    static String getNetworkTypeName(int networkType) {
        // Each case is a subtype times 1000, as built by getStatisticsType, so the WIFI value
        // stays distinct from them. 999 and any unlisted subtype give "UNKNOWN".
        switch (networkType) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case TelephonyManager.NETWORK_TYPE_EDGE * 1000:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_CDMA * 1000:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_HSDPA * 1000:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSPA * 1000:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA * 1000:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_UMTS * 1000:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_HSPAP * 1000:
                return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_EHRPD * 1000:
                return "EHPRD";
            case TelephonyManager.NETWORK_TYPE_LTE * 1000:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_IDEN * 1000:
                return "IDEN";
            case TelephonyManager.NETWORK_TYPE_1xRTT * 1000:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_GPRS * 1000:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EVDO_A * 1000:
                return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B * 1000:
                return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_EVDO_0 * 1000:
                return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_NR * 1000:
                return "NR";
            default:
                return "UNKNOWN";
        }

    }


    static int getNetworkType(NetworkInfo networkInfo) {
        // -1 stands for no network, matching the null case of classifyNetwork.
        return networkInfo != null ? networkInfo.getType() : -1;
    }


    /**
     * 获取WifiInfo，返回值可能为null
     */
    @Nullable
    static WifiInfo getWifiInfo(@NonNull Context context) {
        return WifiInfoUtils.getWifiInfo(context, "xmg.mobilebase.android.common.util.InnerNetworkUtils");
    }

    public static boolean isNotMetered(NetworkCapabilities caps) {
        // Below API 23 or with null caps this reports false, the same answer as for a metered
        // network.
        return caps != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    public static boolean isMobileType(int type) {
        // Takes a classifyNetwork code, not a ConnectivityManager type; only codes 2, 3, 5 and 7
        // give true.
        return type == 2 || type == 5 || type == 7 || type == 3;
    }

    public static boolean isWifiTransport(int type, NetworkCapabilities caps) {
        // Transport 1 in caps on API 23 and up decides it; otherwise a classifyNetwork code of 0
        // does.
        if (caps != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && caps.hasTransport(1)) {
            return true;
        } else {
            return type == 0;
        }
    }
}
