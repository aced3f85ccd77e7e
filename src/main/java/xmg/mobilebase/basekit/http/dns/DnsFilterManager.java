/*
 * Runs a host's resolved addresses through the registered DnsResultFilter chain in list order,
 * each filter receiving the previous filter's output.
 */
package xmg.mobilebase.basekit.http.dns;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xmg.mobilebase.nova.dns.HttpDns;

import log.Logger;

public class DnsFilterManager {
    public static List<String> filterResult(HttpDns.HostIPMapType provider, String host, List<String> ipList) {
        if (filters.isEmpty()) {
            Logger.warn("DnsFilterManager", "filterDnsResult but dnsFilters is empty");
            return ipList;
        }
        List<String> tempList = ipList;
        for (DnsResultFilter filter : filters) {
            tempList = filter.filter(provider, host, tempList);
        }
        return tempList;
    }

    /**
     * Copy-on-write list, so each pass iterates a snapshot unaffected by concurrent changes.
     */
    private static CopyOnWriteArrayList<DnsResultFilter> filters = new CopyOnWriteArrayList<>();
}
