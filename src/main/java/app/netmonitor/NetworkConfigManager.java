/*
 * Holds one process-wide network configuration and answers lookups from it, with fallbacks when no
 * config has been set: the booleans default to false, the host list to empty, the retry count to
 * zero and the server time to the device clock. setConfig copies the timeouts, the log callback
 * and the flag read by isForeground out of the config, so those getters keep their last values, or
 * the starting defaults, until the next non-null config. Certificate pins come either from the
 * config's own map or, when the config names certificate hosts, from a set merged from system
 * pins, default pins and the remote-config black and white lists.
 */
package app.netmonitor;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import cert.DefaultCertPinProvider;
import cert.SystemCertPinProvider;
import log.Logger;
import xmg.mobilebase.putils.StringUtils;
import com.melvetor.bg.utils.CollectionUtils;

public class NetworkConfigManager {

    private static NetworkConfigManager instance;

    private NetworkConfig config;

    // 配置回调
    private HttpCallLogCallback callback;

    private AppInfoProvider listener;

    private int connectTimeout = 10;  // 连接超时

    private int readTimeout = 30;     // 读取超时

    private int writeTimeout = 20;    // 写入超时

    private boolean foreground = true; // 是否在前台

    private NetworkConfigManager() {
        // 私有构造函数
    }

    /**
     * Builds the pin set in a fixed order: system pins, then default pins, then removes each
     * comma-separated black list entry, then adds the white list, so a pin in both lists ends up
     * kept. Entries are not trimmed, so the text "a, b" removes "a" and " b". An exception is
     * logged and leaves pinSet with whatever was added before it.
     */
    private void addCertificatePins(Set<String> pinSet){
        try {
            // 添加系统配置的证书和默认证书
            List<String> systemList= SystemCertPinProvider.getInstance().getPinList();
            pinSet.addAll(systemList);

            List<String> defaultList = DefaultCertPinProvider.getInstance().getPinList();
            pinSet.addAll(defaultList);

            // 移除黑名单
            String blackListString = ModuleApi.get(RemoteConfigApi.class).get("network.black_cert_pin_list", "") ;
            if(!StringUtils.isEmpty(blackListString)) {
                String[] blackArray = blackListString.split(",");
                for(String blackHost : blackArray){
                    pinSet.remove(blackHost);
                }
            }

            // 增加白名单
            String whiteListString = ModuleApi.get(RemoteConfigApi.class).get("network.white_cert_pin_list", "") ;
            if(!StringUtils.isEmpty(whiteListString)){
                String[] whiteArray = whiteListString.split(",");
                pinSet.addAll(Arrays.asList(whiteArray));
            }

            Logger.info("OkHttpClientProvider","getCertificatePinner pinSet.size=%s, systemList.size=%s, defaultList.size=%s blackListString=%s"
                , pinSet.size(), systemList.size(), defaultList.size(), blackListString);

        } catch (Throwable e){
            Logger.error("NetworkConfigManager", "getCertificatePinner exception :" +e.toString());
        }
    }

    // 单例模式获取实例
    public static NetworkConfigManager getInstance() {
        if (instance == null) {
            synchronized (NetworkConfigManager.class) {
                if (instance == null) {
                    instance = new NetworkConfigManager();
                }
            }
        }
        return instance;
    }

    // 设置配置
    public void setConfig(NetworkConfig config) {
        if (config != null) {
            this.config = config;
            this.connectTimeout = config.getConnectTimeout();
            this.readTimeout = config.getReadTimeout();
            this.writeTimeout = config.getWriteTimeout();

            this.callback = config.getCallback();

            this.foreground = config.isDebugMode();
        }
    }

    /**
     * Passing null never clears an already-set listener.
     */
    public void setListener(AppInfoProvider listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    public boolean isEnabled() {
        return config != null ? config.isEnabled() : false;
    }

    public boolean isDegradeEnabled() {
        return config != null ? config.isDegradeEnabled() : false;
    }

    public List<String> getHostList() {
        return config != null ? config.getHostList() : new ArrayList<>();
    }

    @Nullable
    public Map<String, List<String>> getCertificatePinMap() {
        if(config == null) {
            return null;
        }

        if(!CollectionUtils.isEmpty(config.getCertificateHosts())){
            Map<String, List<String>> certificatePin = new HashMap<>();
            Set<String> pinSet = new HashSet<>(); // 使用 Set 来自动去重
            addCertificatePins(pinSet);
            List<String> pinList = new ArrayList<>(pinSet); // 将 Set 转换为 List

            for (String host : config.getCertificateHosts()) {
                certificatePin.put(host, pinList); // 每个 host 映射到同一个 pinList
            }
            return certificatePin;
        }

        return config.getCertificatePinMap() ;
    }

    public Map<String, String> getCommonHeaders() {
        return config != null ? config.getCommonHeaders() : null;
    }

    public String getServerHost() {
        return config!= null ? config.getServerHost() : "";
    }

    public @NonNull
    List<String> getServerIps() {
        // Never returns null: without a config or config IPs it returns a new one-element list
        // holding the bg.server.host system property or its built-in default, while an empty list
        // from the config is returned unchanged.
        List<String> ipList = config != null ? config.getServerIps() : null;
        if(ipList == null){
            ipList = new ArrayList<>();
            ipList.add(System.getProperty("bg.server.host", "203.0.113.10"));
        }
        return ipList;
    }

    public long getServerTime() {
        return config != null ? config.getServerTime() : System.currentTimeMillis();
    }

    public int getRetryCount() {
        return config != null ? config.getRetryCount() : 0;
    }

    /**
     * Returns false rather than failing when there is no config, the config has no white list, or
     * host is null or empty.
     */
    public boolean isHostInWhiteList(String host) {
        if (config == null || config.getWhiteList() == null || TextUtils.isEmpty(host)) return false;
        return config.getWhiteList().contains(host);
    }

    // 获取连接超时时间
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public HttpCallLogCallback getCallback() {
        return callback;
    }

    public NetworkConfig getConfig() {
        return config;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Null until setListener receives a non-null provider.
     */
    @Nullable
    public AppInfoProvider getListener() {
        return listener;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public boolean isForeground() {
        return foreground;
    }
}
