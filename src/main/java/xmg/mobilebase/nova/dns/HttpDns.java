/*
 * Resolves host names for OkHttp by trying several address sources in a fixed order and returning
 * the first one that yields addresses. The order is pre-ready IPs, then debug IPs (only when debug
 * mode is on), then GSLB, then HTTP DNS, then the system resolver with the static config and
 * hard-coded maps as fallbacks. GSLB and HTTP DNS are skipped when HTTP DNS is disabled in config
 * or when the per-request type is 2. Each lookup tags its result with a fresh trace id and a
 * numeric source type in DnsDetail, and reports a LookupTrace with its timings and success.
 */
package xmg.mobilebase.nova.dns;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Request;

import log.Logger;
import strategy.DnsStrategy;
import request.RequestUtil;
import abtest.AbTest;
import trace.LookupTrace;
import debugip.DebugIpManager;
import iputil.IpUtils;
import xmg.mobilebase.basekit.http.entity.Options;
import xmg.mobilebase.basekit.http.entity.RequestInfo;
import xmg.mobilebase.http.DetailedDns;
import xmg.mobilebase.http.DnsDetail;
import xmg.mobilebase.nova.dns.internal.DnsIpHelper;
import xmg.mobilebase.nova.dns.internal.HttpDnsManager;
import xmg.mobilebase.nova.dns.internal.IpFilter;
import xmg.mobilebase.nova.dns.internal.PreReadyDnsManager;

public class HttpDns implements DetailedDns {
    private static final String TAG = "nova.HttpDns";

    /**
     * Host to fallback IP strings, shared by all instances; lookupSystemDns reads it only after
     * system DNS and configIps both gave no addresses.
     */
    private static ConcurrentHashMap<String, ArrayList<String>> hardCodeIps = new ConcurrentHashMap<>();

    /**
     * Host to IP strings; lookupSystemDns consults it before hardCodeIps when system DNS yields
     * nothing usable.
     */
    private static ConcurrentHashMap<String, ArrayList<String>> configIps = new ConcurrentHashMap<>();

    /**
     * Source of a resolved address list. Reports use the explicit numeric value, not the ordinal,
     * so declaration order can change but values must stay stable.
     */
    public enum HostIPMapType {
        TYPE_NONE(0),
        TYPE_FROM_HARD_CODE(6),
        TYPE_FROM_CONFIG(7),
        TYPE_FROM_DNS(3),
        TYPE_FROM_LONGLINK(8),
        TYPE_FROM_HTTPDNS(2),
        TYPE_FROM_GSLB(1),
        TYPE_FROM_LOCAL_DEBUG(5);

        private int value;

        HostIPMapType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // Has no Call, so the pre-ready step always applies and the request type is 0, which
        // leaves GSLB and HTTP DNS allowed.
        return lookupWithDetail(hostname, null).second;
    }


    @Override
    @NonNull
    public Pair<DnsDetail, List<InetAddress>> lookupWithDetail(String hostname, @Nullable final Call call) throws
            UnknownHostException {

        // A new UUID per lookup links this resolution to the request trace; every returned
        // DnsDetail carries the same id.
        RequestInfo.TraceInfo traceInfo = RequestUtil.getTraceInfo(call);
        String traceId = UUID.randomUUID().toString();
        if (traceInfo != null) {
            traceInfo.traceId = traceId;
        }

        Pair<DnsDetail, List<InetAddress>> result;
        // One start time covers the whole chain, so each reportTrace call measures total time up
        // to the source that answered.
        long start = SystemClock.elapsedRealtime();
        LookupTrace lookupTrace = new LookupTrace(hostname, "okhttp");

        //config
        result = lookupPreReady(hostname, traceInfo, traceId, call);
        // A non-null result means the pre-ready step was allowed for this call and produced at
        // least one address.
        if (result != null) {
            lookupTrace.ipType = HostIPMapType.TYPE_FROM_CONFIG;
            HttpDnsManager.getInstance().reportTrace(lookupTrace, start, true);
            return result;
        }

        // debug
        if (DebugIpManager.getInstance().isDebugEnabled()) {
            // A non-null list returns here even if it is empty, so debug mapping overrides every
            // later source.
            result = lookupDebugIps(hostname, traceInfo, traceId);
            if (result != null) {
                lookupTrace.ipType = HostIPMapType.TYPE_FROM_LOCAL_DEBUG;
                HttpDnsManager.getInstance().reportTrace(lookupTrace, start, true);
                return result;
            }
        }

        // 控制域名是否走 httpdns、gslb
        boolean enableHttpDns = HttpDnsManager.getInstance().getConfig().isEnabled();
        // Type 2 disables both GSLB and HTTP DNS below and triggers the IPv4/IPv6 trimming after
        // system DNS.
        int requestType = getRequestType(hostname, call);

        // gslb
        if (enableHttpDns
                && DnsStrategy.getInstance().isGslbEnabled(hostname) && requestType != 2
        ) {
            // A null result, including after an exception inside lookupGslb, falls through to HTTP
            // DNS.
            result = lookupGslb(hostname, call, traceInfo, traceId, lookupTrace);
            if (result != null) {
                Logger.debugFormat(TAG, "ipType:%s, host:%s lookup result:%s", HostIPMapType.TYPE_FROM_GSLB, hostname,
                        result
                );
                HttpDnsManager.getInstance().reportTrace(lookupTrace, start, true);
                return result;
            }
        }

        // http dns
        if (
                enableHttpDns
                        && requestType != 2
        ) {
            // Also runs when the GSLB strategy is off for this host. A null result falls through
            // to the system resolver.
            result = lookupHttpDns(hostname, traceInfo, traceId, lookupTrace);
            if (result != null) {
                Logger.debugFormat(TAG, "ipType:%s, host:%s lookup result:%s", HostIPMapType.TYPE_FROM_HTTPDNS,
                        hostname, result
                );
                HttpDnsManager.getInstance().reportTrace(lookupTrace, start, true);
                return result;
            }
        }

        // dns
        result = lookupSystemDns(hostname, traceInfo, traceId, lookupTrace);

        // Only this path throws, and it reports the trace as failed first so the failure is still
        // recorded.
        if (result == null || result.second == null) {
            HttpDnsManager.getInstance().reportTrace(lookupTrace, start, false);
            throw new UnknownHostException("host:" + hostname + " lookup null");
        }

        HttpDnsManager.getInstance().reportTrace(lookupTrace, start, true);
        // requestType 为 2 时，保留最多2个IPv4，其后追加IPv6
        if (requestType == 2) {
            // Addresses that IpUtils classifies as neither IPv4 nor IPv6 are dropped from the
            // type-2 result.
            List<InetAddress> ipv4 = new ArrayList<>();
            List<InetAddress> ipv6 = new ArrayList<>();

            for (InetAddress address : result.second) {
                if (IpUtils.isIpv4(address.getHostAddress())) {
                    ipv4.add(address);
                } else if (IpUtils.isIpv6(address.getHostAddress())) {
                    ipv6.add(address);
                }
            }

            if (ipv4.size() > 2) {
                ipv4 = ipv4.subList(0, 2);
            }
            // Example: 3 IPv4 + 3 IPv6 gives the first 2 IPv4 plus the first IPv6, 3 in total.
            // With 1 IPv4 + 3 IPv6, all 4 are kept, since the single-IPv6 cap applies only when
            // exactly 2 IPv4 remain.
            ipv4.addAll(ipv4.size() == 2 && ipv6.size() > 1 ? ipv6.subList(0, 1) : ipv6);

            return new Pair<>(result.first, ipv4);
        }

        return result;
    }

    /**
     * Uses pre-ready IPs unless the request carries an Options tag whose extension_use_config_ip
     * value is not "1". A null call, a null request or a missing tag all allow it. Returns null
     * when not allowed or when no address survives conversion.
     */
    @Nullable
    private Pair<DnsDetail, List<InetAddress>> lookupPreReady(String hostname, RequestInfo.TraceInfo traceInfo,
                                                              String traceId, Call call) throws UnknownHostException {
        // 默认使用配置的IP；请求带有 Options 时，仅当 extension_use_config_ip 为 "1" 才使用
        boolean isUserConfig;
        if (call != null) {
            Request request = call.request();
            if (request != null) {
                Options options = request.tag(Options.class);
                if (options == null) {
                    isUserConfig = true;
                } else {
                    String result = options.getExtension("extension_use_config_ip");
                    isUserConfig = TextUtils.equals("1", result);
                }
            } else {
                isUserConfig = true;
            }
        } else {
            isUserConfig = true;
        }

        if (!isUserConfig) {
            return null;
        }

        List<String> preReadyIpList = null;

        // The pre-ready list depends on how long the process has been alive, so the same host can
        // get a list early and none later.
        long procAliveDuration = DnsStrategy.getInstance().getProcessAliveDuration();
        long start = SystemClock.elapsedRealtime();

        preReadyIpList = PreReadyDnsManager.getInstance().getPreReadyIps(procAliveDuration, hostname);
        // Both the string list and the converted addresses must be non-empty; otherwise the caller
        // moves on to the debug step.
        if (preReadyIpList != null && !preReadyIpList.isEmpty()) {
            List<InetAddress> ips = DnsIpHelper.toInetAddresses(hostname, preReadyIpList);
            if (ips != null && !ips.isEmpty()) {
                HostIPMapType ipType = HostIPMapType.TYPE_FROM_HARD_CODE;

                Logger.debugFormat(TAG, "ipType:%s, host:%s procAlive:%d use preList ips:%s cost:%d",
                        ipType, hostname, procAliveDuration, preReadyIpList, SystemClock.elapsedRealtime() - start
                );

                if (traceInfo != null) {
                    traceInfo.ipTypeStr = String.valueOf(ipType.getValue());
                }
                return new Pair<>(new DnsDetail(ipType.getValue(), traceId),
                        ips);
            }
        }
        return null;
    }

    /**
     * Returns whatever DebugIpManager maps for the host, without filtering; only a null list
     * counts as a miss.
     */
    @Nullable
    private Pair<DnsDetail, List<InetAddress>> lookupDebugIps(String hostname, RequestInfo.TraceInfo traceInfo,
                                                              String traceId) throws UnknownHostException {
        List<InetAddress> localIps = DebugIpManager.getInstance().getDebugIps(hostname);
        if (localIps != null) {
            Logger.info(TAG, "hit force debug ip:" + localIps.toString());
            if (traceInfo != null) {
                traceInfo.ipTypeStr = String.valueOf(HostIPMapType.TYPE_FROM_LOCAL_DEBUG.getValue());
            }
            return new Pair<>(new DnsDetail(HostIPMapType.TYPE_FROM_LOCAL_DEBUG.getValue(), traceId), localIps);
        }
        return null;
    }

    @Nullable
    private Pair<DnsDetail, List<InetAddress>> lookupGslb(String hostname, @Nullable final Call call,
                                                          RequestInfo.TraceInfo traceInfo, String traceId,
                                                          LookupTrace lookupTrace) {
        long start = SystemClock.elapsedRealtime();

        // Set before the attempt, so a failed GSLB lookup still leaves GSLB as the trace type
        // until a later step overwrites it.
        lookupTrace.ipType = HostIPMapType.TYPE_FROM_GSLB;

        try {
            //get requestInfo
            RequestInfo requestInfo = RequestUtil.getRequestInfo(call);

            //use gslb
            String region = "";
            String isp = "";
            String network = "";
            // Missing request or network info leaves region, ISP and network as empty strings,
            // which are still passed to the strategy.
            if (requestInfo != null && requestInfo.networkInfo != null) {
                region = requestInfo.networkInfo.region;
                isp = requestInfo.networkInfo.isp;
                network = requestInfo.networkInfo.network;

            }
            // The Integer in the pair is the source type reported for this result, used instead of
            // the enum value in both DnsDetail and traceInfo.
            Pair<List<String>, Integer> resultPair = (Pair) DnsStrategy.getInstance().getGslbIps(hostname, region, isp
                    , network
            );

            List<InetAddress> gslbIpList = null;
            if (resultPair != null && resultPair.first != null && ((List) resultPair.first).size() > 0) {
                Logger.debugFormat(TAG, "host:%s,gslbIps:%s,ipType:%d,cost:%d", hostname,
                        ((List) resultPair.first).toString(), resultPair.second, SystemClock.elapsedRealtime() - start
                );
                gslbIpList = DnsIpHelper.toInetAddresses(hostname, resultPair.first);
            }

            // Strings that fail conversion can leave gslbIpList empty; that is treated as a miss,
            // not an error.
            if (resultPair != null && gslbIpList != null && gslbIpList.size() > 0) {

                if (traceInfo != null) {
                    traceInfo.ipTypeStr = String.valueOf(resultPair.second);
                }

                lookupTrace.gslbCost = SystemClock.elapsedRealtime() - start;
                return new Pair<>(new DnsDetail(resultPair.second, traceId),
                        gslbIpList);

            }
        } catch (Throwable throwable) {
            // Every Throwable, including errors from the strategy or from conversion, is logged
            // and turned into a miss so resolution continues.
            Logger.debugFormat(TAG, "error:%s", throwable.getMessage());
        }
        lookupTrace.gslbCost = SystemClock.elapsedRealtime() - start;
        return null;
    }

    /**
     * Fetches the cached or fresh HTTP DNS entry for the host, optionally filters its IPs, and
     * converts them to addresses. It returns null when the entry is missing, when filtering
     * removes every IP, or when conversion yields nothing. httpDnsCost is recorded on every exit.
     */
    @Nullable
    private Pair<DnsDetail, List<InetAddress>> lookupHttpDns(String hostname, RequestInfo.TraceInfo traceInfo,
                                                             String traceId, LookupTrace lookupTrace) throws
            UnknownHostException {
        long httpDnsStart = SystemClock.elapsedRealtime();

        HostIPMapType ipType = HostIPMapType.TYPE_FROM_HTTPDNS;
        lookupTrace.ipType = ipType;

        boolean httpDnsIpInvalid = false;
        // Shuffling is off unless the A/B flag turns it on; filtering below is on unless its flag
        // turns it off.
        boolean enableShuffle = AbTest.getBoolean("ab_enable_shuffle_httpdns_ips_5080", false);
        DomainInfo httpdnsDomainInfo = HttpDnsManager.getInstance().
                getDomainInfo(hostname, enableShuffle, true, 0);
        // The filtered list replaces the ip field on the returned DomainInfo object itself.
        if (httpdnsDomainInfo != null && httpdnsDomainInfo.ip != null &&
                AbTest.getBoolean("ab_filter_httpdns_ip_4730", true)) {
            List<String> filterHttpDnsIpList = IpFilter.filter(HostIPMapType.TYPE_FROM_HTTPDNS, hostname,
                    httpdnsDomainInfo.ip);
            httpdnsDomainInfo.ip = filterHttpDnsIpList;
            // An empty filter result marks the entry invalid, so the next block is skipped and
            // null is returned.
            if (filterHttpDnsIpList == null || filterHttpDnsIpList.isEmpty()) {
                Logger.warn(TAG, "lookup hostname:%s, httpDnsIpInvalid", hostname);
                httpDnsIpInvalid = true;
            }
        }

        if (httpdnsDomainInfo != null && httpdnsDomainInfo.ip != null && httpdnsDomainInfo.ip.size() > 0
                && !httpDnsIpInvalid) {
            List<InetAddress> ips = DnsIpHelper.toInetAddresses(hostname, httpdnsDomainInfo.ip);
            // IP strings that do not convert to addresses give a miss here rather than an empty
            // success.
            if (ips == null || ips.isEmpty()) {
                lookupTrace.httpDnsCost = SystemClock.elapsedRealtime() - httpDnsStart;
                return null;
            }
            if (traceInfo != null) {
                traceInfo.ipTypeStr = String.valueOf(ipType.getValue());
            }

            // Copies whether the entry came from cache into the trace for reporting.
            lookupTrace.hitCache = httpdnsDomainInfo.hitCache;
            lookupTrace.httpDnsCost = SystemClock.elapsedRealtime() - httpDnsStart;
            return new Pair<>(new DnsDetail(ipType.getValue(), traceId),
                    ips);

        }
        lookupTrace.httpDnsCost = SystemClock.elapsedRealtime() - httpDnsStart;
        return null;
    }

    /**
     * Runs the platform resolver through OkHttp's Dns.SYSTEM, passes the results through IpFilter,
     * and falls back to configIps and then hardCodeIps when nothing usable remains. It returns
     * null only when all three give no addresses.
     */
    @Nullable
    private Pair<DnsDetail, List<InetAddress>> lookupSystemDns(String hostname, RequestInfo.TraceInfo traceInfo,
                                                               String traceId,
                                                               LookupTrace lookupTrace) throws UnknownHostException {
        HostIPMapType ipType;
        lookupTrace.ipType = HostIPMapType.TYPE_FROM_DNS;
        //local dns
        List<InetAddress> localDnsResult = null;
        long start = SystemClock.elapsedRealtime();
        // Resolver exceptions are logged and swallowed, so an unresolvable host still gets the map
        // fallbacks.
        try {
            Logger.debugFormat(TAG, "start localDns:%s", hostname);
            localDnsResult = Dns.SYSTEM.lookup(hostname);
            Logger.debugFormat(TAG, "end localDns:%s , cost:%s", hostname, SystemClock.elapsedRealtime() - start);
        } catch (Exception e) {
            Logger.error(TAG, "hostname:" + hostname + "dns look up exception: " + Log.getStackTraceString(e));
        }
        ipType = HostIPMapType.TYPE_FROM_DNS;
        List<String> localDnsIps = null;
        List<InetAddress> resultDnsIps = null;
        if (localDnsResult != null && localDnsResult.size() > 0) {
            Logger.debugFormat(TAG, "host:%s, use dns ips:%s", hostname, DnsIpHelper.ipsToString(localDnsResult));
            // The system results are converted to strings so IpFilter can remove entries before
            // they are converted back to addresses.
            localDnsIps = DnsIpHelper.toIpStrings(localDnsResult);
            //filter local dns
            localDnsIps = IpFilter.filter(HostIPMapType.TYPE_FROM_DNS, hostname,
                    IpFilter.filter(HostIPMapType.TYPE_FROM_DNS, hostname, localDnsIps));

            if (localDnsIps != null && !localDnsIps.isEmpty()) {
                resultDnsIps = DnsIpHelper.toInetAddressList(hostname, localDnsIps, false);
            } else {
                Logger.verbose(TAG, "host:%s has been filtered all ips", hostname);
                // ipType is cleared when filtering removes every address. It is set again only if
                // a fallback map supplies addresses; otherwise resultDnsIps stays empty and ipType
                // is never read.
                ipType = null;
            }

        }
        lookupTrace.dnsCost = SystemClock.elapsedRealtime() - start;

        // Also covers the case where filtering left strings but conversion produced no addresses,
        // with ipType still DNS.
        if (resultDnsIps == null || resultDnsIps.isEmpty()) {
            List<String> hardCodeIpsList = null;
            if (configIps != null) {
                hardCodeIpsList = configIps.get(hostname);
                if (hardCodeIpsList != null && hardCodeIpsList.size() > 0) {
                    //固化项，需要读取配置
                    ipType = HostIPMapType.TYPE_FROM_CONFIG;
                    resultDnsIps = DnsIpHelper.toInetAddressList(hostname, hardCodeIpsList, true);
                }
            }
        }

        // Reached only when both system DNS and configIps produced nothing, so config entries win
        // over hard-coded ones for the same host.
        if (resultDnsIps == null || resultDnsIps.isEmpty()) {
            List<String> hardCodeIpsList = null;
            if (hardCodeIps != null) {
                hardCodeIpsList = hardCodeIps.get(hostname);
                if (hardCodeIpsList != null && hardCodeIpsList.size() > 0) {
                    //固化项，需要读取配置
                    ipType = HostIPMapType.TYPE_FROM_HARD_CODE;
                    resultDnsIps = DnsIpHelper.toInetAddressList(hostname, hardCodeIpsList, true);
                }
            }
        }

        // A non-empty result always has a non-null ipType here, because every branch that fills
        // resultDnsIps also sets it.
        if (resultDnsIps != null && !resultDnsIps.isEmpty()) {
            Logger.debugFormat(TAG, "ipType:%s, host:%s lookup result:%s", ipType, hostname,
                    DnsIpHelper.ipsToString(resultDnsIps)
            );

            if (traceInfo != null) {
                traceInfo.ipTypeStr = String.valueOf(ipType.getValue());
            }

            return new Pair<>(new DnsDetail(ipType.getValue(), traceId),
                    resultDnsIps);

        } else {
            Logger.warn(TAG, "host:%s lookup null, ", hostname);
        }

        return null;
    }

    /**
     * Returns 0 when there is no call, request or URL. Otherwise the strategy picks the type from
     * the host and the encoded URL path, so different paths on one host can resolve differently.
     */
    private static int getRequestType(String hostname, final Call call) {
        Request request;
        HttpUrl httpUrl;
        int requestType = 0;
        if (call != null) {
            request = call.request();
            if (request != null) {
                httpUrl = request.url();
                if (httpUrl != null) {
                    requestType = DnsStrategy.getInstance().getRequestType(hostname, httpUrl.encodedPath());
                }
            }
        }
        return requestType;
    }


}
