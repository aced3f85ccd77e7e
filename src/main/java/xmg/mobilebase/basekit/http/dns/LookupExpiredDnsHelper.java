/*
 * Maintains a set of hostnames taken from the remote config key
 * Network.config_key_allow_expired_httpdns_host, whose value is a JSON array of strings. The
 * lazily created singleton loads the current value (default "[]") at construction and subscribes
 * for changes. isHostAllowed answers membership queries against that set.
 */
package xmg.mobilebase.basekit.http.dns;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;

import config.remote.ConfigListener;
import config.remote.ConfigManager;
import log.Logger;
import xmg.mobilebase.putils.JsonUtils;

public class LookupExpiredDnsHelper {
    private static LookupExpiredDnsHelper instance;
    private LookupExpiredDnsHelper() {
        String allowExpireHosts = ConfigManager.getInstance().getConfiguration(
                "Network.config_key_allow_expired_httpdns_host",
                "[]");
        Logger.infoFormat("LookupExpiredDnsHelper", "init allowExpired hosts:%s", allowExpireHosts);
        parseHosts(allowExpireHosts);
        ConfigManager.getInstance().subscribe("Network.config_key_allow_expired_httpdns_host", new ConfigListener() {
            @Override
            public void onConfigChanged(@Nullable String key, @Nullable String oldValue, @Nullable String newValue) {
                if ("Network.config_key_allow_expired_httpdns_host".equals(key)) {
                    Logger.infoFormat( "LookupExpiredDnsHelper", "update allowExpired hosts:%s", newValue);
                    parseHosts(newValue);
                }
            }
        });
    }

    public static LookupExpiredDnsHelper getInstance() {
        if (instance == null) {
            synchronized (LookupExpiredDnsHelper.class) {
                if (instance == null) {
                    instance = new LookupExpiredDnsHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Adds parsed hosts to the existing set without clearing it, so a host dropped from the config
     * stays present. A null or empty value leaves the set unchanged, while any parse exception
     * empties it. Example: the set {a.com} with the value ["b.com"] becomes {a.com, b.com}, and a
     * following invalid value then gives {}.
     */
    private void parseHosts(String allowExpireHosts) {
        if (!TextUtils.isEmpty(allowExpireHosts)) {
            try {
                List<String> hosts = JsonUtils.fromJsonArray(allowExpireHosts, String.class);
                for (int i = 0; i < hosts.size(); i++) {
                    expiredHosts.add(hosts.get(i));
                }
                Logger.infoFormat( "LookupExpiredDnsHelper", "allowExpiredHttpDnsHosts:%s", expiredHosts.toString());
            } catch (Exception exception) {
                expiredHosts.clear();
                Logger.error("LookupExpiredDnsHelper", "e:" + exception.getMessage());
            }
        }
    }
    /**
     * Null and empty hosts are never allowed; otherwise this is an exact, case-sensitive
     * membership test.
     */
    public boolean isHostAllowed(String host) {
        return !TextUtils.isEmpty(host) && expiredHosts.contains(host);
    }
    /**
     * Static concurrent sorted set, so config callbacks can write while lookups read without
     * locking; duplicate hosts collapse into one entry.
     */
    private static ConcurrentSkipListSet<String> expiredHosts = new ConcurrentSkipListSet<>();
}
