/*
 * Network settings supplied by the host and read through NetworkConfigManager: switches, common
 * headers, server time, IPs and host, black and white lists, timeouts, retries, logging callback
 * and filter, certificate pins, and a key-based string lookup. getBlackList and getCallCheckConfig
 * are declared non-null.
 */
package app.netmonitor;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.network.model.CallCheckConfig;

import java.util.List;
import java.util.Map;

public interface NetworkConfig {

    boolean isEnabled();

    Map<String, String> getCommonHeaders();

    long getServerTime();

    List<String> getServerIps();

    String getServerHost();

    boolean isForeground();

    @NonNull List<String> getBlackList();

    List<String> getWhiteList();

    @NonNull
    CallCheckConfig getCallCheckConfig();

    HttpLogFilter getFilter();

    int getRetryCount();

    int getConnectTimeout();

    HttpCallLogCallback getCallback();

    boolean isDegradeEnabled();

    List<String> getHostList();

    boolean isDebugMode();

    boolean isRetryEnabled();

    int getReadTimeout();

    int getWriteTimeout();

    Map<String,List<String>> getCertificatePinMap();

    List<String> getCertificateHosts();

    String getConfigValue(String key);
}
