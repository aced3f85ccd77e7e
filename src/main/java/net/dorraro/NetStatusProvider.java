package net.dorraro;

/**
 * Implementations may answer from a cache, so results can lag the live network by a few seconds.
 */
public interface NetStatusProvider {

    boolean isNetwork2G();
    /** 获取网络类型描述(不会简化WIFI和非WIFI) */
    String getNetTypeString();

    boolean isNetwork5G();
    /** 判断是否处在 uniwap, 3gwap, cmwap, ctwap 等 wap 通道 */
    boolean isWapNetwork();
    /** 网络连接类型 ConnectivityManager */
    int getNetworkType();

    boolean isNetwork3G();

    boolean isWeakNetwork();

    boolean isWifiNetwork();

    /**
     * 用于统计的网络类型，wifi:1, 2g:2, 3g:3, 4g:4, wap:5, 5g:6, 其他:0, 无网络:-1
     */
    int getStatisticsNetType();

    boolean isConnected();
    /** 获取网络类型id(WIFI:0, UNINET:1, UNIWAP:2, 3GWAP:3, 3GNET:4, CMWAP:5, CMNET:6, CTWAP:7, CTNET:8, 其他:9, LTE:10, 5G:11, 无网络:-1) */
    int getNetType();

    boolean isNetwork4G();

}
