/*
 * Host-app hooks that supply the network monitor with identity values (device, user, token,
 * channel, versions), host lists and certificate lists, switches, region and network type, plus a
 * sink for connection-check counts and timings. getDomainList and getBlockedHosts are declared
 * non-null, while the other list getters may return null.
 */
package app.netmonitor;

import androidx.annotation.NonNull;

public interface AppInfoProvider {

    // 获取当前设备ID
    String getDeviceId();

    // 获取用户ID
    String getUserId();

    // 获取鉴权Token
    String getToken();

    // 获取域名列表
    @NonNull
    String[] getDomainList();

    // 获取path列表
    String[] getPathList();

    // 获取证书列表
    String[] getCertList();

    String[] getIpList();

    // 获取屏蔽列表
    @NonNull
    String[] getBlockedHosts();

    // 获取区域信息
    String getRegion();

    // 环境的host
    String getHost();

    // 是否开启
    boolean isEnabled();

    // 是否打印调试log
    boolean isDebug();

    // 上报连接检测数据
    void reportConnect(String type, String domain, int successCount, long failCount, long avgElapsed);

    // 频道
    String getChannel();

    String getUid();

    // 应用版本号
    String getAppVersion();

    // 应用版本名称
    String getVersionName();

    // 获得当前连接状态
    int getNetworkType();
}
