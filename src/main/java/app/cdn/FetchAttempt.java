/*
 * Holds the network details of one attempt within a fetch. CdnReporter reads them for telemetry,
 * and FetchSession prints them in log lines through toString. toString drops optional parts that
 * are unset or empty, so those log lines vary in length. describeDnsIps returns "" rather than
 * "[]" for a missing or empty list.
 */
package app.cdn;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.List;

public class FetchAttempt {

    private String netLibrary;
    @Nullable
    private List<String> dnsIps;

    @Nullable
    private List<String> remoteIps;
    @Nullable
    private String lastRemoteIp;
    private int port;
    @Nullable
    private String clientIp;
    @Nullable
    private String protocol;
    private String proxy;
    private boolean cached;
    @Nullable
    private String cacheStatus;
    private int code;
    private long size;
    private long dnsCost;
    private long latency;
    private long connectCost;
    private long secureConnectCost;
    private long receiveCost;
    private long callCost;
    private boolean reuseConn;
    private boolean firstFailedSecondReuse;
    private String connectError;
    private String callError;

    /**
     * The failure report treats "" as no DNS data and leaves the dns_result text after the host
     * empty.
     */
    public String describeDnsIps() {
        if (dnsIps != null && dnsIps.size() != 0) {
            return dnsIps.toString();
        }
        return "";
    }

    /**
     * These always print: netLibrary (shown as "null" when unset), code, size, port, the reuse
     * flag and the six timings. The other parts appear only when set.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("netLibrary:");
        builder.append(netLibrary);
        if (dnsIps != null && dnsIps.size() > 0) {
            builder.append(", dnsIp:");
            builder.append(dnsIps.toString());
        }
        builder.append(", code:");
        builder.append(code);
        builder.append(", size:");
        builder.append(size);
        // A list of more than one remote IP is printed in full. With one or none, only
        // lastRemoteIp is shown, and only if it is non-empty.
        if (remoteIps != null && remoteIps.size() > 1) {
            builder.append(", remoteIpList:");
            builder.append(remoteIps.toString());
        } else if (!TextUtils.isEmpty(lastRemoteIp)) {
            builder.append(", lastRemoteIp:");
            builder.append(lastRemoteIp);
        }
        builder.append(", port:");
        builder.append(port);
        // clientIp and cacheStatus are checked only for null, so an empty value still prints its
        // label.
        if (clientIp != null) {
            builder.append(", clientIp:");
            builder.append(clientIp);
        }
        if (cacheStatus != null) {
            builder.append(", cacheStatus:");
            builder.append(cacheStatus);
        }

        if (!TextUtils.isEmpty(protocol)) {
            builder.append(", protocol:");
            builder.append(protocol);
        }
        if (!TextUtils.isEmpty(proxy)) {
            builder.append(", proxy:");
            builder.append(proxy);
        }
        builder.append(", isReuseConn:");
        builder.append(reuseConn);
        builder.append(", dns:");
        builder.append(dnsCost);
        builder.append(", connect:");
        builder.append(connectCost);
        builder.append(", secureConnect:");
        builder.append(secureConnectCost);
        builder.append(", latency:");
        builder.append(latency);
        builder.append(", receive:");
        builder.append(receiveCost);
        builder.append(", call:");
        builder.append(callCost);
        if (!TextUtils.isEmpty(connectError)) {
            builder.append(", connectE:");
            builder.append(connectError);
        }
        // When true, this flag appears as a bare word with no value.
        if (firstFailedSecondReuse) {
            builder.append(", firstFailedSecondReuse");
        }
        if (!TextUtils.isEmpty(callError)) {
            builder.append(", callE:");
            builder.append(callError);
        }
        builder.append("}");
        return builder.toString();
    }

    public long getCallCost() {
        return callCost;
    }

    public long getConnectCost() {
        return connectCost;
    }

    public long getDnsCost() {
        return dnsCost;
    }

    @Nullable
    public String getLastRemoteIp() {
        return lastRemoteIp;
    }

    public long getLatency() {
        return latency;
    }

    public String getNetLibrary() {
        return netLibrary;
    }

    @Nullable
    public String getProtocol() {
        return protocol;
    }

    public String getProxy() {
        return proxy;
    }

    @Nullable
    public String getCacheStatus() {
        return cacheStatus;
    }

    /**
     * The reporter sends this flag only for attempts that have a remote IP.
     */
    public boolean isReuseConn() {
        return reuseConn;
    }

    /**
     * The reporter sends cacheStatus only when this is true and a status is set.
     */
    public boolean isCached() {
        return cached;
    }
}
