package xmg.mobilebase.nova.dns;

import java.util.List;

/**
 * The HttpDNS answer for one host: its IPs, how long they stay valid, and whether the answer came
 * from the cache.
 */
public class DomainInfo {
    public String host;
    public List<String> ip;
    public long ttl;
    public long updateTime;
    public boolean hitCache;

    @Override
    public String toString() {
        return "DomainInfo{host=" + host + ", ip=" + ip + ", ttl=" + ttl + ", hitCache=" + hitCache + "}";
    }
}
