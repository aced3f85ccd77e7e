package xmg.mobilebase.nova.dns.internal;

import androidx.annotation.Nullable;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import iputil.IpUtils;

/**
 * Converts between IP strings and InetAddress for a host (no lookup is made: only IP literals are
 * turned into addresses).
 */
public final class DnsIpHelper {
    private DnsIpHelper() {
    }

    /**
     * @return the addresses of the literals in the list; entries that are no IP are skipped.
     */
    @Nullable
    public static List<InetAddress> toInetAddresses(String host, @Nullable List<String> ips) throws UnknownHostException {
        return toInetAddressList(host, ips, false);
    }

    /**
     * @param strict when true, an entry that is no IP literal fails the whole list.
     */
    @Nullable
    public static List<InetAddress> toInetAddressList(String host, @Nullable List<String> ips, boolean strict)
            throws UnknownHostException {
        if (ips == null) {
            return null;
        }
        List<InetAddress> result = new ArrayList<>();
        for (String ip : ips) {
            if (!IpUtils.isIp(ip)) {
                if (strict) {
                    throw new UnknownHostException("host:" + host + " bad ip:" + ip);
                }
                continue;
            }
            result.add(InetAddress.getByAddress(host, InetAddress.getByName(ip).getAddress()));
        }
        return result;
    }

    public static List<String> toIpStrings(@Nullable List<InetAddress> addresses) {
        List<String> result = new ArrayList<>();
        if (addresses != null) {
            for (InetAddress address : addresses) {
                result.add(address.getHostAddress());
            }
        }
        return result;
    }

    public static String ipsToString(@Nullable List<InetAddress> addresses) {
        return toIpStrings(addresses).toString();
    }
}
