/*
 * Records the outcome of one host lookup in public fields that the lookup code sets; toString
 * gives a one-line form for logs.
 */
package trace;

import xmg.mobilebase.nova.dns.HttpDns;

/**
 * What one host lookup did: which source answered and how long each stage took.
 */
public class LookupTrace {
    public final String host;
    public final String scene;
    /**
     * Stays TYPE_NONE until some source answers; the cost fields start at zero and hitCache starts
     * false.
     */
    public HttpDns.HostIPMapType ipType = HttpDns.HostIPMapType.TYPE_NONE;
    public long gslbCost;
    public long httpDnsCost;
    public long dnsCost;
    public boolean hitCache;

    public LookupTrace(String host, String scene) {
        this.host = host;
        this.scene = scene;
    }

    @Override
    public String toString() {
        return "LookupTrace{host=" + host + ", scene=" + scene + ", ipType=" + ipType + ", gslbCost=" + gslbCost
                + ", httpDnsCost=" + httpDnsCost + ", dnsCost=" + dnsCost + ", hitCache=" + hitCache + "}";
    }
}
