package xmg.mobilebase.basekit.http.entity;

import androidx.annotation.Nullable;

/**
 * What a request carries about itself as its OkHttp tag: its trace (id, IP type used) and the
 * network it goes over (region, ISP, network type).
 */
public class RequestInfo {

    @Nullable
    public TraceInfo traceInfo;

    @Nullable
    public NetworkInfo networkInfo;

    public static class TraceInfo {
        @Nullable
        public String traceId;

        @Nullable
        public String ipTypeStr;
    }

    public static class NetworkInfo {
        @Nullable
        public String region;

        @Nullable
        public String isp;

        @Nullable
        public String network;
    }
}
