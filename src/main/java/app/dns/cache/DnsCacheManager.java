/*
 * Keeps HTTP DNS answers per domain in memory, in separate maps for type 0 (IPv4) and other types
 * (IPv6), and persists answers for persistent hosts as JSON in MMKV. Answers enter through
 * cacheResult or putCache, stamped with the current time. getIps serves live entries. When the
 * toggle is on, it starts an async refresh shortly before expiry. It moves entries that are more
 * than 20 s past their TTL into the expired maps, and can optionally resolve synchronously.
 * getIpsWithStale falls back to those expired maps and then to MMKV, and reports whether the
 * answer is stale. The refresh window and toggle are static, so every instance shares them, and
 * they are set from remote config in the constructor.
 */
package app.dns.cache;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.config2.AbTestListener;
import app.exp.ExpConfigManager;

import config.remote.ConfigListener;
import config.remote.ConfigManager;

import httpdns.DomainModel;
import httpdns.HttpDnsPack;

import log.Logger;

import org.json.JSONObject;

import xmg.mobilebase.basekit.http.dns.DnsDelegateProvider;
import xmg.mobilebase.nova.dns.HttpDns;
import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.mmkv.MMKVPreferences;
import xmg.mobilebase.mmkv.constants.MMKVModuleSource;
import xmg.mobilebase.putils.NumberUtils;

public class DnsCacheManager {
    private ConcurrentHashMap<String, DomainModel> v4Cache;
    private ConcurrentHashMap<String, DomainModel> v6Cache;
    private ConcurrentHashMap<String, DomainModel> expiredV4Cache;
    private ConcurrentHashMap<String, DomainModel> expiredV6Cache;
    /**
     * Only the initial capacity of the two live maps; a ConcurrentHashMap grows past it, so this
     * does not cap the number of cached domains.
     */
    private final int capacity = 64;
    /**
     * Milliseconds before expiry at which getIps starts a background refresh. It is static, so the
     * config listener of any instance changes it for all of them.
     */
    private static long ttlRefreshLimitMs = 5000L;
    private static boolean enableTtlRefresh = false;

    private MMKVPreferences mmkvStore;

    public DnsCacheManager() {
        v4Cache = new ConcurrentHashMap<>(capacity);
        v6Cache = new ConcurrentHashMap<>(capacity);
        expiredV4Cache = new ConcurrentHashMap<>();
        expiredV6Cache = new ConcurrentHashMap<>();
        String updateConfigKey = ConfigManager.getInstance().getConfiguration("Network.config_key_for_ttl_refresh_limit", "5000");
        updateRefreshLimit(updateConfigKey);
        Logger.format("Nova.DnsCacheManager", "init updateConfigKey:%s", updateConfigKey);
        ConfigManager.getInstance().subscribe("Network.config_key_for_ttl_refresh_limit", new ConfigListener() {
            @Override
            public void onConfigChanged(@Nullable String key, @Nullable String curValue, @Nullable String newValue) {
                if ("Network.config_key_for_ttl_refresh_limit".equals(key)) {
                    Logger.format("Nova.DnsCacheManager", "update updateConfigKey:%s", newValue);
                    updateRefreshLimit(newValue);
                }
            }
        });
        // Read once at construction; the empty listener below does not update this flag
        // afterwards.
        enableTtlRefresh = ExpConfigManager.getExpProvider().isFlowControl("ab_key_for_enable_ttl_refresh_for_dns_5050", false);
        Logger.format(
                "Nova.DnsCacheManager",
                "init enableTtlRefreshDNS:%s",
                enableTtlRefresh);
        ExpConfigManager.getExpProvider().addConfigListener(new AbTestListener() {
        });
    }

    private DomainModel getCachedModel(String domain, int type) {
        if (type == 0) {
            return v4Cache.get(domain);
        } else if (1 == type) {
            return v6Cache.get(domain);
        }
        return null;
    }

    private synchronized MMKVPreferences getMmkv() {
        if (this.mmkvStore == null) {
            this.mmkvStore = MMKVCompat.moduleWithBusiness(MMKVModuleSource.Network, "HttpDnsCache", true);
        }
        return this.mmkvStore;
    }


    /**
     * @param extra 负数表示提前刷新的时长
     */
    private boolean isExpired(DomainModel model, long extra) {
        // model.time is an epoch-millisecond string, so a non-numeric value makes Long.parseLong
        // throw out of this method and out of getIps.
        final long time = Long.parseLong(model.time);
        final boolean isForeground = DnsDelegateProvider.getInstance().isForeground();

        // The threshold in seconds is the larger of the model TTL and a configured floor: the
        // foreground floor, the mobile-background floor or the other-background floor. For
        // example, ttl "60" with a floor of 30 gives 60 s, i.e. 60000 ms. With extra -5000 the
        // entry counts as expired after 55 s, and with extra 20000 after 80 s.
        long ttlThreshold;
        if (isForeground) {
            ttlThreshold = Math.max(HttpDns.getInstance().getConfig().dns_ttl_max, NumberUtils.parseLongOrZero(model.ttl));
        } else if (DnsDelegateProvider.getInstance().isMobileNetwork()) {
            ttlThreshold = Math.max(HttpDns.getInstance().getConfig().dns_bg_ttl_min_mobile, NumberUtils.parseLongOrZero(model.ttl));
        } else {
            ttlThreshold = Math.max(HttpDns.getInstance().getConfig().dns_bg_ttl_min, NumberUtils.parseLongOrZero(model.ttl));
        }

        ttlThreshold *= 1000L;
        return (System.currentTimeMillis() - time) > (ttlThreshold + extra);
    }


    private void updateRefreshLimit(String newValue) {
        // A null or empty value keeps the previous limit; a parse exception resets it to 5000 ms.
        if (!TextUtils.isEmpty(newValue)) {
            try {
                ttlRefreshLimitMs = NumberUtils.parseLong(newValue, 5000L);
            } catch (Exception e) {
                ttlRefreshLimitMs = 5000L;
                Logger.d("Nova.DnsCacheManager", "e:" + e.getMessage());
            }
        }
    }

    public void putCache(String domain, DomainModel model, int type) {
        // A null model is ignored. Type 0 goes to the IPv4 map and any other type goes to the IPv6
        // map, unlike getCachedModel, which only reads types 0 and 1.
        if (null != model) {
            if (type == 0) {
                v4Cache.put(domain, model);
            } else {
                v6Cache.put(domain, model);
            }
            if (HttpDns.getInstance().isPersistentHost(domain)) {
                try {
                    // The key carries the address family, so IPv4 and IPv6 answers for the same
                    // host are stored apart. getIpsWithStale rebuilds the same key to read them
                    // back.
                    String mmkvKey = domain + (type == 0 ? "-v4" : "-v6");
                    JSONObject complexObj = new JSONObject();
                    complexObj.put("ips", model.ip);
                    complexObj.put("ttl", model.ttl);
                    complexObj.put("time", model.time);
                    String complexStr = complexObj.toString();

                    // apply() writes asynchronously. If building the JSON fails, the in-memory
                    // entry above is still kept and only the persisted copy is skipped.
                    getMmkv().putString(mmkvKey, complexStr).apply();
                    Logger.i("Nova.DnsCacheManager", "insert mmkv key:" + mmkvKey + " value:" + complexStr);
                } catch (Exception e) {
                    Logger.error("Nova.DnsCacheManager", "insert host:" + domain + " to mmkv error:" + e.getMessage());
                }
            }
        }

    }

    public List<String> getIps(@NonNull String hostname, int type, boolean insistCall, long timeout) {
        DomainModel domainModel = getCachedModel(hostname, type);
        // On a miss with insistCall, the cache is read again after resolveSync, so a result is
        // returned only if the resolution ended up stored in these maps. Otherwise the method
        // returns null.
        if (domainModel == null || TextUtils.isEmpty(domainModel.ip)) {
            if (insistCall) {
                HttpDns.getInstance().resolveSync(hostname, type, timeout);
                domainModel = getCachedModel(hostname, type);
                if (domainModel != null) {
                    return Arrays.asList(domainModel.ip.split(";"));
                }
            }
            Logger.i("Nova.DnsCacheManager", "cache miss " + hostname);
            return null;
        }

        // This is the pre-expiry window: past (threshold − limit) but not past the threshold. With
        // a 60 s threshold and the default 5000 ms limit, a 57 s old entry triggers refreshAsync
        // and still returns its IPs at once. A 61 s old entry skips this branch and, being under
        // 80 s, also reaches the final return.
        if (enableTtlRefresh && isExpired(domainModel, ttlRefreshLimitMs * -1L) && !isExpired(domainModel, 0)) {
            HttpDns.getInstance().refreshAsync(hostname, type);
            Logger.i("Nova.DnsCacheManager", "touch refresh ");
            return Arrays.asList(domainModel.ip.split(";"));
        }

        // 过期容错，等 20 s
        if (isExpired(domainModel, 20*1000)) {
            Logger.format("Nova.DnsCacheManager", "cache expire domainModel:%s, now:%d", domainModel, System.currentTimeMillis());
            // The entry is moved rather than dropped, so getIpsWithStale can still serve it as
            // stale.
            if (type == 0) {
                DomainModel expiredModel = v4Cache.remove(hostname);
                if (null != expiredModel) {
                    expiredV4Cache.put(hostname, expiredModel);
                }
            } else {
                DomainModel expiredModel = v6Cache.remove(hostname);
                if (null != expiredModel) {
                    expiredV6Cache.put(hostname, expiredModel);
                }
            }
            //是否需要同步调用
            if (insistCall) {
                HttpDns.getInstance().resolveSync(hostname, type, timeout);
                domainModel = getCachedModel(hostname, type);
            } else {
                // Without insistCall, the caller gets null even though a stale copy now sits in
                // the expired map.
                return null;
            }
            if (domainModel == null) {
                return null;
            }
        }
        return Arrays.asList(domainModel.ip.split(";"));
    }


    /**
     * 获取解析结果，返回ip列表和是否为过期缓存
     */
    @Nullable
    public Pair<List<String>, Boolean> getIpsWithStale(@NonNull String domain, int type) {
        // A live entry is returned with the stale flag false without any TTL check. Only entries
        // getIps has already moved out are reported as stale.
        DomainModel model = getCachedModel(domain, type);
        boolean isExpired = false;
        if (model == null) {
            isExpired = true;
            if (1 == type) {
                model = expiredV6Cache.get(domain);
            } else if (type == 0) {
                model = expiredV4Cache.get(domain);
            }
        }
        if (null != model) {
            // If an in-memory model has an empty IP string, the method returns null without
            // looking at MMKV.
            if (!TextUtils.isEmpty(model.ip)) {
                return new Pair<>(Arrays.asList(model.ip.split(";")), isExpired);
            }
        } else {
            // 到mmkv中查找ip
            if (HttpDns.getInstance().isPersistentHost(domain)) {
                try {
                    String mmkvKey = domain + (type == 0 ? "-v4" : "-v6");
                    String complexStr = getMmkv().getString(mmkvKey, "");
                    if (!TextUtils.isEmpty(complexStr)) {
                        JSONObject complexObj = new JSONObject(complexStr);
                        String ipsStr = complexObj.optString("ips", "");
                        long ttl = complexObj.optLong("ttl", -1);
                        long time = complexObj.optLong("time", -1);
                        // Entries with no IPs or no timestamp are deleted so they are not parsed
                        // again.
                        if (TextUtils.isEmpty(ipsStr) || time == -1) {
                            getMmkv().remove(mmkvKey).apply();
                        } else {
                            // 判断是否超过最大持久化时间
                            long cacheTime = System.currentTimeMillis() - time;
                            // Entries older than the configured maximum persistence time are
                            // deleted instead of returned. The stale flag compares age with ttl
                            // seconds: stored 10 minutes ago with ttl 300 gives 600000 > 300000,
                            // so the answer is stale. A missing ttl (-1) always counts as stale.
                            if (cacheTime < HttpDns.getInstance().getConfig().maxPersistentTime) {
                                return new Pair<>(Arrays.asList(ipsStr.split(";")), cacheTime > ttl * 1000L);
                            } else {
                                getMmkv().remove(mmkvKey).apply();
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.i("Nova.DnsCacheManager", "try get ip from mmkv error:" + e.getMessage());
                }
            }

        }
        return null;
    }


    public void cacheResult(@NonNull HttpDnsPack httpDnsPack, int dnsRequestType) {
        DomainModel domainModel = new DomainModel();
        domainModel.host = httpDnsPack.domain;
        domainModel.ip = httpDnsPack.dns.ip;
        // The timestamp marks when the answer was cached, and isExpired measures TTL from this
        // moment.
        domainModel.time = String.valueOf(System.currentTimeMillis());
        domainModel.ttl = httpDnsPack.dns.ttl;
        putCache(domainModel.host, domainModel, dnsRequestType);
    }
}
