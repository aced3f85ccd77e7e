package xmg.mobilebase.nova.dns.internal;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import iputil.IpUtils;

import log.Logger;

import xmg.mobilebase.nova.dns.HttpDns;

/**
 * Drops answers that can't be used: entries that are no IP literal, and IPs the DNS config bans
 * (HttpDnsManager config "blackIps").
 */
public final class IpFilter {
    private static final String TAG = "nova.IpFilter";

    private IpFilter() {
    }

    @Nullable
    public static List<String> filter(HttpDns.HostIPMapType type, String host, @Nullable List<String> ips) {
        if (ips == null) {
            return null;
        }
        List<String> black = HttpDnsManager.getInstance().getConfig().getBlackIps();
        List<String> result = new ArrayList<>();
        for (String ip : ips) {
            if (!IpUtils.isIp(ip)) {
                continue;
            }
            if (black != null && black.contains(ip)) {
                Logger.info(TAG, "type:" + type + " host:" + host + " drop banned ip:" + ip);
                continue;
            }
            result.add(ip);
        }
        return result;
    }
}
