package strategy;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import xmg.mobilebase.nova.dns.internal.HttpDnsManager;

/**
 * Per-host choices of the DNS chain, from the DNS config: which hosts go through GSLB, the request
 * type of a host and path, and how long pre-ready IPs are used.
 */
public class DnsStrategy {
    private static final DnsStrategy INSTANCE = new DnsStrategy();

    public static DnsStrategy getInstance() {
        return INSTANCE;
    }

    public boolean isGslbEnabled(String host) {
        List<String> hosts = HttpDnsManager.getInstance().getConfig().getGslbHosts();
        return hosts != null && hosts.contains(host);
    }

    /**
     * GSLB answers come from the long-link SDK's native library, which this build does not
     * carry: no answer, so the chain goes on to HttpDNS.
     *
     * @return IPs and their source type, or null.
     */
    @Nullable
    public Pair<List<String>, Integer> getGslbIps(String host, String region, String isp, String network) {
        return null;
    }

    public long getProcessAliveDuration() {
        return HttpDnsManager.getInstance().getConfig().getProcessAliveDuration();
    }

    /**
     * The type configured for "host/path-prefix" (longest prefix wins), or for the host alone;
     * 0 when none.
     */
    public int getRequestType(String host, String encodedPath) {
        Map<String, Integer> types = HttpDnsManager.getInstance().getConfig().getRequestTypes();
        if (types == null || TextUtils.isEmpty(host)) {
            return 0;
        }
        String full = host + (encodedPath != null ? encodedPath : "");
        String best = null;
        for (String key : types.keySet()) {
            if (key != null && (full.startsWith(key) || key.equals(host)) && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        Integer type = best != null ? types.get(best) : null;
        return type != null ? type : 0;
    }
}
