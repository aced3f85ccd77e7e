/*
 * Every caller shares one instance, which holds three pieces of state: the per-host answer cache,
 * the parsed config and one lazily built OkHttpClient. getConfig parses the config on first use
 * and subscribes to changes, and each change replaces the config and empties the cache.
 * getDomainInfo serves a host from the cache while its ttl lasts; otherwise it calls query and
 * caches any non-empty answer. It hands back a copy, so shuffling or editing the result leaves the
 * cache alone. reportTrace logs one lookup's stage costs and sends them to PMM.
 */
package xmg.mobilebase.nova.dns.internal;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import config.remote.ConfigManager;

import log.Logger;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import trace.LookupTrace;

import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.nova.dns.DomainInfo;
import xmg.mobilebase.pmm.PMMReporter;
import xmg.mobilebase.putils.JsonUtils;

/**
 * The HttpDNS source of the DNS chain. Its settings are the JSON of config key
 * {@link #KEY_CONFIG} (read again when it changes): whether HttpDNS is on, the HttpDNS server
 * (answers GET server?host=NAME with {"ips":[..],"ttl":seconds}), banned IPs, pre-ready IPs and
 * GSLB hosts. Answers are cached until their ttl ends.
 */
public class HttpDnsManager {
    private static final String TAG = "nova.HttpDnsManager";
    static final String KEY_CONFIG = "nova.httpdns-config";
    /**
     * Used when the server's answer has no "ttl". It is in seconds, since getDomainInfo multiplies
     * ttl by 1000 before comparing it with elapsed milliseconds.
     */
    static final long DEFAULT_TTL_SECONDS = 60;
    /**
     * PMM group that reportTrace files every lookup record under.
     */
    static final long TRACE_GROUP_ID = 90701L;

    private static final HttpDnsManager INSTANCE = new HttpDnsManager();

    /**
     * Maps each host to its last server answer. An entry whose ttl has ended is not removed; it is
     * only replaced by a fresh answer or wiped on a config change.
     */
    private final Map<String, DomainInfo> cache = new ConcurrentHashMap<>();
    private volatile Config config;
    /**
     * Stays false until subscribe reports success, which makes getConfig parse again on each call.
     */
    private volatile boolean subscribed;
    private OkHttpClient client;

    public static HttpDnsManager getInstance() {
        return INSTANCE;
    }

    @NonNull
    public Config getConfig() {
        // Read once so this call returns one Config even if the listener swaps the field
        // meanwhile.
        Config c = config;
        // Read again until the config source takes the subscription (it may come up later).
        if (c == null || !subscribed) {
            c = parse(ConfigManager.getInstance().getConfiguration(KEY_CONFIG, ""));
            config = c;
            // The listener ignores the values it is passed and reads the key again; clearing the
            // cache drops answers that came from the old server.
            subscribed = ConfigManager.getInstance().subscribe(KEY_CONFIG, (key, oldValue, newValue) -> {
                config = parse(ConfigManager.getInstance().getConfiguration(KEY_CONFIG, ""));
                cache.clear();
            });
        }
        return c;
    }

    /**
     * @param shuffle  give the IPs in random order
     * @param useCache answer from the cache while the ttl lasts
     * @param type     request type (0 = normal)
     * @return null when HttpDNS has no answer.
     */
    @Nullable
    public DomainInfo getDomainInfo(@NonNull String host, boolean shuffle, boolean useCache, int type) {
        // With useCache false the lookup always goes to the server and overwrites the cached
        // entry.
        DomainInfo info = useCache ? cache.get(host) : null;
        long now = SystemClock.elapsedRealtime();
        // Example: ttl 60 and updateTime 1000 ms; at now 50000 the age is 49000, which is below
        // 60000, so the cached entry is used.
        if (info != null && now - info.updateTime < info.ttl * 1000) {
            info.hitCache = true;
        } else {
            info = query(host);
            if (info == null) {
                return null;
            }
            // Only a non-null answer is stored; a failed query leaves any expired entry where it
            // was.
            cache.put(host, info);
        }
        DomainInfo copy = new DomainInfo();
        copy.host = info.host;
        copy.ttl = info.ttl;
        copy.updateTime = info.updateTime;
        copy.hitCache = info.hitCache;
        copy.ip = info.ip != null ? new ArrayList<>(info.ip) : null;
        if (shuffle && copy.ip != null) {
            Collections.shuffle(copy.ip);
        }
        // Reset after the copy is taken, so only the call served from the cache sees true; new
        // answers start as false.
        info.hitCache = false;
        return copy;
    }

    @Nullable
    private DomainInfo query(@NonNull String host) {
        // Read on each query so a changed server takes effect at once.
        String server = getConfig().server;
        if (TextUtils.isEmpty(server)) {
            return null;
        }
        HttpUrl url = HttpUrl.parse(server);
        if (url == null) {
            Logger.warn(TAG, "bad httpdns server:" + server);
            return null;
        }
        // A synchronous call: it blocks the calling thread for up to the 3 s connect and read
        // timeouts, and try-with-resources closes the response.
        try (Response response = getClient().newCall(new Request.Builder()
                .url(url.newBuilder().addQueryParameter("host", host).build()).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                Logger.warn(TAG, "httpdns host:" + host + " code:" + response.code());
                return null;
            }
            JSONObject json = new JSONObject(body.string());
            JSONArray ips = json.optJSONArray("ips");
            // A missing or empty "ips" counts as no answer, so nothing gets cached.
            if (ips == null || ips.length() == 0) {
                return null;
            }
            DomainInfo info = new DomainInfo();
            info.host = host;
            info.ip = new ArrayList<>();
            for (int i = 0; i < ips.length(); i++) {
                info.ip.add(ips.optString(i));
            }
            info.ttl = json.optLong("ttl", DEFAULT_TTL_SECONDS);
            // Uses the same clock as the expiry check in getDomainInfo.
            info.updateTime = SystemClock.elapsedRealtime();
            return info;
        } catch (Exception e) {
            Logger.warn(TAG, "httpdns host:" + host + " failed:" + e);
            return null;
        }
    }

    /**
     * Synchronized so racing first calls still build just one client.
     */
    private synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(3, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Reports which source answered a lookup and what each stage cost.
     */
    public void reportTrace(@NonNull LookupTrace trace, long start, boolean success) {
        // start must be a SystemClock.elapsedRealtime value, or totalCost is meaningless.
        long total = SystemClock.elapsedRealtime() - start;
        Logger.debug(TAG, trace + " success:" + success + " cost:" + total);
        Map<String, String> tags = new HashMap<>();
        tags.put("host", trace.host);
        tags.put("scene", trace.scene);
        tags.put("ipType", String.valueOf(trace.ipType.getValue()));
        tags.put("success", String.valueOf(success));
        tags.put("hitCache", String.valueOf(trace.hitCache));
        Map<String, Long> values = new HashMap<>();
        values.put("totalCost", total);
        values.put("gslbCost", trace.gslbCost);
        values.put("httpDnsCost", trace.httpDnsCost);
        values.put("dnsCost", trace.dnsCost);
        PMMReporter.getInstance().report(new PmmParams.PmmParamsBuilder()
                .groupId(TRACE_GROUP_ID).tags(tags).longData(values).build());
    }

    @NonNull
    private static Config parse(@Nullable String json) {
        // Always returns a Config: empty text, bad JSON or a null parse all give the defaults,
        // which are disabled, no server and a 10000 window.
        Config c = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                c = JsonUtils.fromJson(json, Config.class);
            } catch (Throwable e) {
                Logger.error(TAG, "parse config throw " + e);
            }
        }
        return c != null ? c : new Config();
    }

    @Keep
    public static class Config {
        @SerializedName("enabled")
        boolean enabled;
        @SerializedName("server")
        String server;
        @SerializedName("blackIps")
        List<String> blackIps;
        @SerializedName("preReadyIps")
        Map<String, List<String>> preReadyIps;
        @SerializedName("gslbHosts")
        List<String> gslbHosts;
        /**
         * In milliseconds: PreReadyDnsManager compares it with the process age from
         * elapsedRealtime, so the default window is 10 s after start.
         */
        @SerializedName("processAliveDuration")
        long processAliveDuration = 10000L;
        @SerializedName("requestTypes")
        Map<String, Integer> requestTypes;

        public boolean isEnabled() {
            return enabled;
        }

        @Nullable
        public List<String> getBlackIps() {
            return blackIps;
        }

        @Nullable
        public Map<String, List<String>> getPreReadyIps() {
            return preReadyIps;
        }

        @Nullable
        public List<String> getGslbHosts() {
            return gslbHosts;
        }

        public long getProcessAliveDuration() {
            return processAliveDuration;
        }

        @Nullable
        public Map<String, Integer> getRequestTypes() {
            return requestTypes;
        }
    }
}
