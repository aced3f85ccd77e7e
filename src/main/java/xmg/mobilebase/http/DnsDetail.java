/*
 * Describes a DNS result by an IP type number, a mark string and optional extra info, all printed
 * by toString.
 */
package xmg.mobilebase.http;

import java.util.Map;

public class DnsDetail {

    public int ipType;
    public String ipTypeUniqueMark;
    public Map<String, String> extraInfo;

    /**
     * extraInfo is not set here and stays null until assigned.
     */
    public DnsDetail(int ipType, String ipTypeUniqueMark) {
        this.ipType = ipType;
        this.ipTypeUniqueMark = ipTypeUniqueMark;
    }

    @Override
    public String toString() {
        return "DnsDetail{" +
                "ipType=" + ipType +
                ", ipTypeUniqueMark='" + ipTypeUniqueMark + '\'' +
                ", extraInfo=" + extraInfo +
                '}';
    }
}
