/*
 * Static helpers that turn one Android NetworkInfo snapshot into the ids and flags that
 * CachedNetStatus stores. A null info means there is no active network: ids come back as -1, flags
 * as false, and the label as NetworkFacade.defaultNetwork. Type 1 (ConnectivityManager.TYPE_WIFI)
 * is treated as Wi-Fi throughout. For other types the generation is read from the subtype, and 5G
 * also from telephony data when that is permitted. getStatisticsNetType combines these checks into
 * one coarse category.
 */
package net.dorraro;

import android.Manifest;
import android.app.XmgActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import app.config6.AppContext;
import app.network3.NetworkFacade;
import app.network7.TelephonyHelper;
import log.Logger;

class NetworkUtils {
    private static final String mobileNetName = "MOBILE";
    private static final String unknownLabel = NetworkFacade.defaultNetwork;
    /**
     * Compared against NetworkInfo.getType(); it is not a net type id.
     */
    private static final int WIFI_TYPE = 1;
    /**
     * The constants from here on are the ids getNetType returns, as listed in its doc.
     */
    private static final int WIFI_NETWORK = 0;
    private static final int UNINET = 1;
    private static final int UNIWAP = 2;
    private static final int WAP3G = 3;
    private static final int NET3G = 4;
    private static final int CMWAP = 5;
    private static final int CMNET = 6;
    private static final int CTWAP = 7;
    private static final int CTNET = 8;
    private static final int LTE = 10;
    private static final int OTHER_NET = 9;
    private static final int NET5G = 11;
    private static final int NOT_CONNECTED = -1;

    private static final String TAG = "InnerNetworkUtils";

    /**
     * 获取网络类型id(WIFI:0, UNINET:1, UNIWAP:2, 3GWAP:3, 3GNET:4, CMWAP:5, CMNET:6, CTWAP:7, CTNET:8, 其他:9, LTE:10, 5G:11, 无网络:-1)
     *
     * @return the net type id
     */
    static int getNetType(NetworkInfo info) {
        if (info == null) {
            return -1;
        }

        // Wi-Fi is decided by the type alone, before the extra info is looked at.
        if (info.getType() == WIFI_TYPE) {
            return WIFI_NETWORK;
        }

        // The extra info is matched case-insensitively against known names; for example, "CMWAP"
        // gives 5.
        if (info.getExtraInfo() != null) {
            if ("uninet".equalsIgnoreCase(info.getExtraInfo())) {
                return UNINET;
            } else if ("uniwap".equalsIgnoreCase(info.getExtraInfo())) {
                return UNIWAP;
            } else if ("3gwap".equalsIgnoreCase(info.getExtraInfo())) {
                return WAP3G;
            } else if ("3gnet".equalsIgnoreCase(info.getExtraInfo())) {
                return NET3G;
            } else if ("cmwap".equalsIgnoreCase(info.getExtraInfo())) {
                return CMWAP;
            } else if ("cmnet".equalsIgnoreCase(info.getExtraInfo())) {
                return CMNET;
            } else if ("ctwap".equalsIgnoreCase(info.getExtraInfo())) {
                return CTWAP;
            } else if ("ctnet".equalsIgnoreCase(info.getExtraInfo())) {
                return CTNET;
            } else if (isNetwork5G(info)) {
                return NET5G;
            } else if ("LTE".equalsIgnoreCase(info.getExtraInfo())) {
                return LTE;
            }
            return OTHER_NET;
        }

        // Without extra info, a non-Wi-Fi link always gets 9, even on 5G.
        return OTHER_NET;
    }

    static String getNetTypeString(NetworkInfo info) {
        if (info == null) {
            return unknownLabel;
        }

        if (info.getType() == WIFI_TYPE) {
            return "WIFI";
        }

        if (info.getExtraInfo() != null) {
            // Non-Wi-Fi links report their raw extra info, or "MOBILE" when it is absent.
            return info.getExtraInfo();
        } else {
            return mobileNetName;
        }
    }


    /**
     * 用于统计的网络类型，wifi:1, 2g:2, 3g:3, 4g:4, wap:5, 5g:6, 其他:0, 无网络:-1
     *
     */
    static int getStatisticsNetType(NetworkInfo info) {
        // 2G, 3G, 5G and 4G are tested before Wi-Fi and WAP, so a WAP link on LTE reports 4, not
        // 5. 5G comes before 4G because isNetwork5G can return true through telephony data even
        // when the subtype is in the LTE range. Wi-Fi fails every generation test and so reaches
        // 1.
        final int netType = getNetType(info);
        if (netType == NOT_CONNECTED) {
            return -1;
        }
        if (isNetwork2G(info)) {
            return 2;
        } else if (isNetwork3G(info)) {
            return 3;
        } else if (isNetwork5G(info)) {
            return 6;
        } else if (isNetwork4G(info)) {
            return 4;
        } else if (isWifiType(netType)) {
            return 1;
        } else if (isWapType(netType)) {
            return 5;
        } else {
            return 0;
        }
    }



    static boolean isNetwork2G(NetworkInfo info) {
        if (info == null) {
            return false;
        }

        if (info.getType() == WIFI_TYPE) {
            return false;
        }

        // Only the GPRS, EDGE and CDMA subtypes count as 2G.
        return info.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS

                || info.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE
                || info.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA;
    }

    static boolean isNetwork3G(NetworkInfo info) {
        if (info == null) {
            return false;
        }

        if (info.getType() == WIFI_TYPE) {
            return false;
        }

        // Subtypes from EVDO_0 up to, but not including, LTE count as 3G, plus UMTS, which lies
        // below that range.
        return (info.getSubtype() >= TelephonyManager.NETWORK_TYPE_EVDO_0
                && info.getSubtype() < TelephonyManager.NETWORK_TYPE_LTE)
                || info.getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS;
    }

    static boolean isNetwork4G(NetworkInfo info) {

        if (info == null) {
            return false;
        }

        if (info.getType() == WIFI_TYPE) {
            return false;
        }

        // Subtype values from LTE up to, but not including, NR.
        return info.getSubtype() >= TelephonyManager.NETWORK_TYPE_LTE
                && info.getSubtype() < TelephonyManager.NETWORK_TYPE_NR;
    }

    /**
     * 判断是否为5G：先看 subtype，再在 Android 10 及以上且有 READ_PHONE_STATE 权限时，
     * 依次通过 getDataNetworkType() 与 ServiceState 判断。
     */
    static boolean isNetwork5G(NetworkInfo info) {
        if (info == null) {
            return false;
        }

        if (info.getType() == WIFI_TYPE) {
            return false;
        }

        // A subtype at or above NR settles the answer without any telephony lookup.
        if (info.getSubtype() >= TelephonyManager.NETWORK_TYPE_NR) {
            return true;
        }



        try {
            Context context = AppContext.getContext();
            if (context == null) {
                return false;
            }

            // Below Android 10, or without READ_PHONE_STATE, the telephony checks are skipped and
            // the answer is false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }


            // The telephony data network type is tried first, and the ServiceState text only when
            // it is below NR.
            if (TelephonyHelper.getDataNetworkType(context, TAG) >= TelephonyManager.NETWORK_TYPE_NR) {
                Logger.debug(TAG, "judge is5G by getDataNetworkType() success, current process: %s", XmgActivityThread.currentProcessName());
                return true;
            }


            ServiceState serviceState = TelephonyHelper.getServiceState(context, TAG);
            if (serviceState == null) {
                return false;
            }
            // ServiceState is matched on its toString text, so these checks depend on that text's
            // format.
            String serviceInfo = serviceState.toString();

            // nrState 为 CONNECTED 或 NOT_RESTRICTED、nsaState=5，或 EnDc 且已分配5G时视为5G
            boolean is5GJudgeByServiceState = serviceInfo.contains("nrState=CONNECTED")
                    || serviceInfo.contains("nrState=NOT_RESTRICTED")
                    || serviceInfo.contains("nsaState=5")
                    || (serviceInfo.contains("EnDc=true") && serviceInfo.contains("5G Allocated=true"));

            Logger.debug(TAG, "judge is5G by ServiceState, current process: %s, is5GJudgeByServiceState: %b",
                    XmgActivityThread.currentProcessName(), is5GJudgeByServiceState);
            return is5GJudgeByServiceState;
        } catch (Exception e) {
            Logger.error(TAG, "judge is5G occur exception: %s", e.toString());
        }

        return false;
    }

    static int getNetworkType(NetworkInfo info) {
        // Returns the raw NetworkInfo type, or -1 when there is no network.
        return info != null ? info.getType() : -1;
    }



    static boolean isNetworkConnected(NetworkInfo info) {

        return info != null && info.isConnected();
    }



    static boolean isMobile(NetworkInfo info) {


        // Any non-Wi-Fi type counts as mobile, whatever the transport.
        return info != null && info.getType() != WIFI_TYPE;
    }

    public static boolean isWifiType(int netType) {
        // Takes a net type id from getNetType, not a NetworkInfo type: here 0 means Wi-Fi, while
        // Wi-Fi's NetworkInfo type is 1.
        return netType == 0;
    }

    public static boolean isWapType(int netType) {
        // The WAP ids are UNIWAP 2, 3GWAP 3, CMWAP 5 and CTWAP 7.
        return netType == 2 || netType == 5 || netType == 7 || netType == 3;
    }

    /**
     * Checks run in order: a disconnected or 2G link is always weak, Wi-Fi never is, and any other
     * link is weak when strength is below 2. For example, 4G with strength 1 is weak, but with
     * strength 2 it is not.
     */
    public static boolean isWeakNetwork(boolean isConnected, boolean is2G, boolean isWifi, int strength) {
        if (!isConnected) {
            return true;
        }
        if (is2G) {
            return true;
        }
        if (isWifi) {
            return false;
        }
        return strength < 2;
    }
}
