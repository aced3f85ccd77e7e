/*
 * Plain holder for one reading of network state, returned by NetworkStatus.getNetworkInfo and read
 * through package-private getters.
 */
package app.network3;

class NetworkSnapshot {
     boolean vpn;

     boolean mobile;

     boolean wifi;

     /**
      * Defaults to true, so a snapshot that was never filled reports connected.
      */
     boolean connected = true;

     boolean roaming;

     boolean captivePortal;

     boolean inactive;

     boolean validated;

     boolean metered;

     boolean restricted;

     /**
      * -1 matches the value NetworkTypeUtils returns for a null NetworkInfo.
      */
     int netWorkType = -1;

     int netType = -1;

     // 999 表示未知
     int statisticsNetType = 999;

     int netTypeForStat = -1;

     /**
      * Copied from NetworkFacade.defaultNetwork each time a snapshot is created.
      */
     String defaultName = NetworkFacade.defaultNetwork;

    /**
     * Same label getNetworkTypeName returns for unmatched codes.
     */
    String netTypeForStatString = "UNKNOWN";

     String apnName = "";

     String detailText = "";

    int getNetType() {
        return netType;
    }

    int getStatisticsNetType() {
        return statisticsNetType;
    }

    int getNetWorkType() {
        return netWorkType;
    }

    int getNetTypeForStat() {
        return netTypeForStat;
    }


    boolean isConnected() {
        return connected;
    }

    boolean isWifi() {
        return wifi;
    }
}
