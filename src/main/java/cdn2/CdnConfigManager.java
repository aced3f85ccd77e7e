/*
 * Loads two remote configurations, a recovery strategy and an exception-code strategy, and serves
 * lookups derived from them. The constructor parses both once and then subscribes to changes. A
 * recovery-strategy change reparses, rebuilds the downgrade IP set and notifies registered
 * listeners, after which the detect-URL and firm-domain caches are cleared so they rebuild lazily
 * from the new strategy. An error-code change only reparses and replaces the exception strategy.
 * The caches and IP set are static and read from any thread, while the strategy fields are swapped
 * as whole references and copied into locals before use.
 */
package cdn2;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import cdn.CdnFacade;
import config.remote.ConfigManager;
import log.Logger;
import xmg.mobilebase.cdn.model.CdnDetectUrl;
import xmg.mobilebase.cdn.model.CdnFirm;
import xmg.mobilebase.cdn.model.CdnTotalStrategy;
import xmg.mobilebase.cdn.model.ExceptionCodeStrategy;
import xmg.mobilebase.cdn.model.IpDowngradeAddress;
import xmg.mobilebase.putils.JsonUtils;

public class CdnConfigManager {

    private static final String TAG = "Cdn.ConfigManager";

    /**
     * A Vector makes each add and get synchronized on its own; notifyListeners re-reads the size
     * on every iteration, so a listener added during a notification is also run.
     */
    private final List<ConfigListener> listeners = new Vector<>();

    /**
     * Replaced as a whole on each recovery-config reload; every reader copies it into a local and
     * null-checks it before use.
     */
    private CdnTotalStrategy totalStrategy;

    /**
     * Replaced on each error-code reload and handed out by getExceptionCodeStrategy without
     * further processing.
     */
    private ExceptionCodeStrategy exceptionStrategy;

    // 有降级功能的下行IP集合
    private static final HashSet<String> downgradeIps = new HashSet<>();
    // 检测cache
    private static final Map<String, CdnDetectUrl> detectUrlCache = new ConcurrentHashMap<>();
    // 域名主机映射cache
    private static final Map<String, String> firmDomainCache = new ConcurrentHashMap<>();

    /**
     * The holder class is initialized on first access, so the single instance (and its config
     * parsing and subscriptions) is created only when getInstance is first called.
     */
    private static class ManagerHolder {
        private static final CdnConfigManager instance = new CdnConfigManager();
    }

    /**
     * The static field only caches the holder's instance; both always refer to the same object
     * because the holder initializes it exactly once.
     */
    public static CdnConfigManager getInstance() {
        if (instance == null) {
            instance = ManagerHolder.instance;
        }
        return instance;
    }

    private static CdnConfigManager instance;

    /**
     * Construction reads both configurations and subscribes, so the first getInstance call
     * performs config reads.
     */
    private CdnConfigManager() {
        registerConfigListeners();
    }

    /**
     * getId is used only for the log line in addListener; onChanged runs after each
     * recovery-strategy reload, before the caches are cleared.
     */
    public interface ConfigListener {
        @NonNull
        String getId();
        void onChanged();
    }

    /**
     * Each config is parsed before its subscription is made, so the fields already hold values
     * when the first change callback can arrive.
     */
    private void registerConfigListeners() {
        parseRecoveryStrategy("init");
        ConfigManager.getInstance().subscribe(CdnFacade.getSessionId(), new config.remote.ConfigListener() {
            @Override
            public void onConfigChanged(@Nullable String key, @Nullable String oldValue, @Nullable String newValue) {
                // The subscription callback may see other keys; anything but the recovery-strategy
                // key is ignored.
                if (!CdnFacade.getSessionId().equals(key)) {
                    return;
                }
                parseRecoveryStrategy("config changed");
                // Listeners run after the reparse, so totalStrategy already holds the new strategy
                // when they are notified.
                notifyListeners();
            }
        });
        parseErrorCodesConfig("init");
        ConfigManager.getInstance().subscribe(CdnFacade.getAppVersion(), new config.remote.ConfigListener() {
            @Override
            public void onConfigChanged(@Nullable String key, @Nullable String oldValue, @Nullable String newValue) {
                if (!CdnFacade.getAppVersion().equals(key)) {
                    return;
                }
                parseErrorCodesConfig("config changed");
            }
        });
    }

    /**
     * Adds every IP from every ip-map entry of every IpDowngradeAddress to the static set,
     * skipping nulls at each level. It only adds, so IPs from an earlier config stay in the set
     * after a reload.
     */
    private void collectDowngradeIps() {
        CdnTotalStrategy cdnTotalStrategy = totalStrategy;
        if (cdnTotalStrategy != null) {
            List<IpDowngradeAddress> ipDowngradeStrategy = cdnTotalStrategy.getIpStrategy();
            if (ipDowngradeStrategy != null && ipDowngradeStrategy.size() > 0) {
                for (IpDowngradeAddress ipDowngradeAddress : ipDowngradeStrategy) {
                    if (ipDowngradeAddress != null){
                        Map<String, List<String>> ipMap = ipDowngradeAddress.getIpMap();
                        if (ipMap != null) {
                            for (Map.Entry<String, List<String>> entry : ipMap.entrySet()) {
                                if (entry != null) {
                                    List<String> ips = entry.getValue();
                                    if (ips != null) {
                                        // HashSet is not thread-safe; isDowngradeIp reads under
                                        // the same lock.
                                        synchronized (downgradeIps) {
                                            downgradeIps.addAll(ips);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With no listeners this clears the caches and returns. A listener that throws is
     * logged and the rest still run.
     */
    private void notifyListeners() {
        if (listeners.size() == 0) {
            detectUrlCache.clear();
            synchronized (this) {
                firmDomainCache.clear();
            }
            return;
        }
        // A failing listener is caught per index, so later listeners still get onChanged.
        for (int i = 0; i < listeners.size(); i++) {
            ConfigListener listener = listeners.get(i);
            if (listener == null) {
                continue;
            }
            try {
                listener.onChanged();
            } catch (Exception e) {
                Logger.error(TAG, "listenerList.size():" + listeners.size() + ", index:" + i);
            }
        }
        // Clearing happens after the listeners, so a listener that queries detect URLs or firm
        // domains inside onChanged can still get entries built from the previous strategy.
        detectUrlCache.clear();
        // Cleared under the same monitor getCdnFirmDomainMap builds under, so a clear cannot
        // interleave with a half-built map.
        synchronized (this) {
            firmDomainCache.clear();
        }
    }

    private void parseErrorCodesConfig(String opportunity) {
        String exceptionKey = CdnFacade.getAppVersion();
        // Built-in exception-code strategy in JSON, passed to getConfiguration with the key; the
        // result is parsed into ExceptionCodeStrategy.
        String errorListToCheck = "{" +
                "\"downgrade_code_list\":[412,444,502,503,504,513,711,-1001,-100101,-100102,-100103,-100105,-1003,-100301,-100302,-100303,-100304,-100501,-100502," +
                        "-1006,-100606,-1008,-100901,-100902,-100903,-70001,-70002,-70101,-70102,-70103,-70104,-70105,-70106,-70107,-70108,-70109,-70110,-70111,-70112,-70113,-70150,-70151," +
                        "-75001,-75002,-75003,-75004]" +
                ",\"use_http_code_list\":[-100104,-1002,-100201,-100202,-100203,-100204,-100205,-100206,-100207,-100208,-100209,-100210,-100211,-100212,-100213,-100214,-100215," +
                        "-100216,-100217,-100218,-100219,-100220,-100421,-70201,-70202,-70203,-70204,-70205,-70206]" +
                ",\"just_retry_code_list\":[-100402,-100403,-100404,-100405,-100407,-100408,-100419,-100503,-100513,-100515,-1007,-100701,-100702,-100904,-100905," +
                        "-70004,-70005,-70006,-70007,-70008,-70009,-70105,-70114,-70301,-70302,-70303,-70304,-70401,-70402,-70403,-70501,-70502,-70503,-70504]" +
                ",\"remove_query_code_list\":[400,404]" +
                ",\"ignore_code_list\":[403,451,-100401,-100406,-1005,-70003,-70109]" +
                ",\"no_report_cmt_code_list\":[-100401,-100402,-100406,-1005]" +
                ",\"apn_wap_code_list\":[-100409,-100410,-100411,-100412]" +
                ",\"apn_wap_failed_count\":5" +
                "}";

        String remoteErrorList = ConfigManager.getInstance().getConfiguration(exceptionKey, errorListToCheck);
        Logger.info(TAG, "parseErrorCodesConfig opportunity:" + opportunity + ", configKey:" + exceptionKey + ", remoteConfig:" + remoteErrorList);
        // Swapped as a single reference, so getExceptionCodeStrategy returns either the old or the
        // new strategy, never a mix.
        exceptionStrategy = JsonUtils.fromJson(remoteErrorList, ExceptionCodeStrategy.class);
    }

    /**
     * The order matters: the strategy is parsed, then transformed before readers use its firm and
     * backup parts, then scanned for downgrade IPs.
     */
    private void parseRecoveryStrategy(String opportunity) {
        String sessionKey = CdnFacade.getDeviceModel();
        String configKey = CdnFacade.getSessionId();
        String remoteConfig = ConfigManager.getInstance().getConfiguration(configKey, sessionKey);
        Logger.info(TAG, "parseRecoveryStrategy opportunity:" + opportunity + ", configKey:" + configKey + ", remoteConfig:" + remoteConfig);
        totalStrategy = JsonUtils.fromJson(remoteConfig, CdnTotalStrategy.class);
        transformStrategies();
        collectDowngradeIps();
    }

    /**
     * Works on a local copy so a concurrent reload cannot change the reference between the null
     * check and the calls.
     */
    private void transformStrategies() {
        CdnTotalStrategy strategy = totalStrategy;
        if (strategy != null) {
            // 特化主机策略
            strategy.transformCdnFirmStrategy();
            // 特化回源策略
            strategy.transformBackupStrategy();
        }
    }

    /**
     * Synchronized on this, the same monitor as the firm-domain cache; duplicates are detected
     * with contains, so a listener equal to one already registered is not added twice.
     */
    public synchronized void addListener(ConfigListener listener) {
        if (listener == null) {
            Logger.warn(TAG, "listener is null");
            return;
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            Logger.info(TAG, "listener:" + listener.getId());
        }
    }

    /**
     * Returns the first detect entry whose domain matches, caching hits per redirect domain;
     * returns null when there is no strategy, no entries, no match, or the matching throws.
     */
    public CdnDetectUrl getCdnDetectUrl(String redirectDomain) {
        CdnDetectUrl detectUrl = detectUrlCache.get(redirectDomain);
        if (detectUrl != null) {
            return detectUrl;
        }

        CdnTotalStrategy strategy = totalStrategy;
        if (strategy == null) {
            return null;
        }

        List<CdnDetectUrl> detectUrlList = strategy.getCdnDetectStrategy();
        if (detectUrlList == null || detectUrlList.size() == 0) {
            return null;
        }

        try {
            // Entries are tried in list order and the first match wins, even if a later entry
            // would also match.
            for (CdnDetectUrl url : detectUrlList) {
                String domain = url.getDomain();
                int matchType = url.getMatchType();
                if (domain == null) {
                    continue;
                }
                // 0: 完全匹配, 1: 正则匹配
                if (matchType == 0 && redirectDomain.equals(domain)) {
                    detectUrlCache.put(redirectDomain, url);// put,下面取值
                    break;
                }
                // Pattern.matches must match the whole redirectDomain, not a substring; an invalid
                // regex throws and is caught below, returning null.
                if (matchType == 1 && Pattern.matches(domain, redirectDomain)) {
                    detectUrlCache.put(redirectDomain, url);
                    break;
                }
            }
            // Misses are not cached, so each lookup for an unmatched domain rescans the whole
            // list.
            return detectUrlCache.get(redirectDomain);
        } catch (Exception e) {
            Logger.error(TAG, "getCdnDetectUrl redirectDomain:%s, occur e:%s", redirectDomain, Log.getStackTraceString(e));
            return null;
        }
    }

    @NonNull
    public Map<String, String> getCdnFirmDomainMap() {
        synchronized (this) {
            CdnTotalStrategy strategy = totalStrategy;
            if (firmDomainCache.size() != 0 || strategy == null) {
                return firmDomainCache;
            }
            List<CdnFirm> cdnFirmList = strategy.getCdnFirmStrategy();
            if (cdnFirmList == null || cdnFirmList.size() == 0) {
                return firmDomainCache;
            }

            // Every firm-domain-list entry maps to its firm's domain; when two firms list the same
            // domain, the later one in the list wins.
            for (CdnFirm cdnFirm : cdnFirmList) {
                if (cdnFirm == null) {
                    continue;
                }
                List<String> firmDomainList = cdnFirm.getCdnFirmDomainList();
                if (TextUtils.isEmpty(cdnFirm.getDomain())) {
                    continue;
                }
                for (String firmDomain : firmDomainList) {
                    firmDomainCache.put(firmDomain, cdnFirm.getDomain());
                }
            }

            return firmDomainCache;
        }
    }

    public CdnTotalStrategy getTotalStrategy() {
        return totalStrategy;
    }

    public ExceptionCodeStrategy getExceptionCodeStrategy() {
        return exceptionStrategy;
    }

    /**
     * Checks the set built from every recovery config loaded so far, not only the current one.
     */
    public boolean isDowngradeIp(String ip) {
        synchronized (downgradeIps) {
            return downgradeIps.contains(ip);
        }
    }

}
