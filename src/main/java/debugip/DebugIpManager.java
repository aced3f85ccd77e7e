/*
 * Keeps developer-set IP strings per host plus an enabled flag; setDebugIps writes the map and
 * getDebugIps turns the strings into InetAddress objects.
 */
package debugip;

import androidx.annotation.Nullable;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import iputil.IpUtils;

/**
 * Hosts pinned to IPs by a developer (debug pages): while enabled, they answer before any other
 * source.
 */
public class DebugIpManager {
    private static final DebugIpManager INSTANCE = new DebugIpManager();

    private final Map<String, List<String>> debugIps = new ConcurrentHashMap<>();
    private volatile boolean debugEnabled;

    public static DebugIpManager getInstance() {
        return INSTANCE;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public void setDebugIps(String host, @Nullable List<String> ips) {
        if (ips == null || ips.isEmpty()) {
            debugIps.remove(host);
        } else {
            // The list is copied, so later edits by the caller do not change the pinned IPs.
            debugIps.put(host, new ArrayList<>(ips));
        }
    }

    @Nullable
    public List<InetAddress> getDebugIps(String host) throws UnknownHostException {
        List<String> ips = debugIps.get(host);
        if (ips == null) {
            return null;
        }
        List<InetAddress> result = new ArrayList<>();
        for (String ip : ips) {
            if (IpUtils.isIp(ip)) {
                // Strings that are not IPs are skipped. getByName on an IP literal parses it
                // without a lookup, and getByAddress tags those bytes with host.
                result.add(InetAddress.getByAddress(host, InetAddress.getByName(ip).getAddress()));
            }
        }
        // Returns null both when the host has no entry and when none of its strings is an IP.
        return result.isEmpty() ? null : result;
    }
}
