/*
 * Sends two kinds of CDN telemetry to EventTracker: a per-load monitor record built from a
 * MonitorParams, and an error report for a failed fetch. reportParams assembles its record on the
 * calling thread. A failure report first passes sampling-rate, cancellation, switch and error-code
 * gates, and only then is its payload built on the image thread pool. That payload reads
 * ConnectionInfoCache by URL and pulls the connected IP out of the cached text. reportFetchFailure
 * supplies the fetch's last attempt as the network detail.
 */
package app.cdn;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cdn.CdnFacade;
import cdn2.AbControlManager;
import cdn2.FailureCodeFilter;
import net.tortezo.IpAddressParser;
import app.cdn3.ProcessNameUtil2;
import app.cdn3.UrlUtils2;
import track.EventTracker;
import log.Logger;
import xmg.mobilebase.core.track.api.pmm.params.ErrorReportParams;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.threadpool.TaskUtils;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadGuard;
import xmg.mobilebase.threadpool.ThreadPool;
import xmg.mobilebase.threadpool.ThreadTask;

public class CdnReporter {
    /**
     * Sampling rate for the monitor record, read once at class load; zero or below turns
     * reportParams off.
     */
    private static final long monitorRate = CdnFacade.getTimestamp();
    /**
     * Sampling rate for failure reports, also read once at class load; zero or below turns every
     * failure report off.
     */
    private static final int reportRate = CdnFacade.getErrorCode();

    /**
     * Gates run in this order: rate, cancellation, the marmot switch, then the error-code filter.
     * Only a report that passes all four is posted, so the payload is built off the caller's
     * thread.
     */
    private static void sendFailureReport(final String businessType,
                                          final boolean isCanceled,
                                          final String fetchType,
                                          final String url,
                                          final int errorCode,
                                          final int requestCounter,
                                          final Exception exception,
                                          @Nullable final FetchAttempt finalAttempt) {
        if (reportRate <= 0 || isCanceled) {
            return;
        }

        if (!AbControlManager.getInstance().isMarmotEnabled()) {
            return;
        }

        if (!FailureCodeFilter.shouldReport(errorCode)) {
            return;
        }

        // The host is resolved on the caller's thread; everything else reaches the task as final
        // captured values.
        final String host = UrlUtils2.getHost(url);
        ThreadPool.getInstance().postTask(ThreadBiz.Image, "CdnReport#fetchFailedReport", new ThreadTask() {
            @Override
            public void run() {
                try {
                    // With no attempt the library is recorded as "empty" and the DNS part is left
                    // blank, giving for example "cdn.example.com: ".
                    final String lastNetLibrary = finalAttempt != null ? finalAttempt.getNetLibrary() : "empty";
                    String dnsResultIps = "";
                    if (finalAttempt != null && !TextUtils.isEmpty(finalAttempt.describeDnsIps())) {
                        dnsResultIps = finalAttempt.describeDnsIps();
                    }
                    final String dnsResult = host + ": " + dnsResultIps;
                    Map<String, String> extraMap = new HashMap<>(8);
                    extraMap.put("businessType", businessType);
                    extraMap.put("netLibrary", lastNetLibrary);
                    extraMap.put("fetchType", fetchType);
                    extraMap.put("url", url);
                    extraMap.put("dns_result", dnsResult);
                    extraMap.put("requestCounter", String.valueOf(requestCounter));

                    // Connection text is looked up by the exact failed URL. A URL missing from the
                    // cache leaves connection and connection_ip out and sends serverIp as an empty
                    // string.
                    final String connInfo = ConnectionInfoCache.connectionInfos.get(url);
                    String connIp = "";
                    if (!TextUtils.isEmpty(connInfo)) {
                        extraMap.put("connection", connInfo);

                        // the connected ip sits between "hostAddress=" and "cipherSuite"
                        final String hostAddress = "hostAddress=";
                        int hostAddressIndex;
                        final String cipherSuite = "cipherSuite";
                        int cipherSuiteIndex;
                        hostAddressIndex = connInfo.indexOf(hostAddress);
                        cipherSuiteIndex = connInfo.indexOf(cipherSuite);
                        if (hostAddressIndex > -1 && cipherSuiteIndex > -1 && hostAddressIndex < cipherSuiteIndex) {
                            connIp = connInfo.substring(hostAddressIndex + hostAddress.length(), cipherSuiteIndex);
                            if (!TextUtils.isEmpty(connIp)) {
                                int index = connIp.indexOf("/");
                                if (index != -1) {
                                    connIp = connIp.substring(index + 1);
                                }
                                // Only one port suffix is handled: ":443" when present, otherwise
                                // ":80". String.replace removes every occurrence of the chosen
                                // text.
                                if (connIp.contains(":443")) {
                                    connIp = connIp.replace(":443", "");
                                } else {
                                    connIp = connIp.replace(":80", "");
                                }
                                extraMap.put("connection_ip", connIp);
                            }
                        }
                    }
                    // A null exception is reported with the literal text "null exception" rather
                    // than being skipped.
                    String errMsg = exception != null ? exception.toString() : "null exception";
                    ErrorReportParams errorReportParams = new ErrorReportParams.Builder()
                            .rate(reportRate)
                            .errorCode(errorCode)
                            .errorMsg(errMsg)
                            .host(host)
                            .serverIp(connIp)
                            .extras(extraMap)
                            .build();
                    EventTracker.getInstance().track(errorReportParams);
                } catch (Exception e) {
                    Logger.error("Cdn.CdnReport", "marmotTrack occur e: %s, stackInfo: %s", e.toString(), Log.getStackTraceString(e));
                }
            }

            @Override
            public boolean isUrgent() {
                return ThreadGuard.accept(this);
            }

            @Override
            public String getTaskName() {
                return TaskUtils.findTaskName(this);
            }
        });
    }

    /**
     * Builds one monitor record from three maps: dim becomes tags, strings becomes extras and
     * values becomes numeric values. Unlike failure reports, it is sent for cancelled loads too,
     * with isCancel set.
     */
    public static void reportParams(boolean cancel, MonitorParams params) {
        if (monitorRate <= 0 || params == null) {
            return;
        }

        if (!AbControlManager.getInstance().isMonitorEnabled()) {
            return;
        }

        HashMap<String, String> dim = new HashMap<>(8);
        dim.put("result", params.getFinishedType());
        dim.put("fetchType", params.getFinishedFetchType());
        dim.put("times", params.getRequestCounter());
        dim.put("business", params.getBusinessType());
        dim.put("finishedDomain", params.getFinishedDomain());
        dim.put("originDomain", params.getOriginDomain());
        dim.put("process", ProcessNameUtil2.getProcessName(params.getProcess()));
        // Extra params are merged after the fixed tags, so an extra key with the same name as one
        // above replaces it.
        if (params.getExtraParams() != null && params.getExtraParams().size() > 0) {
            dim.putAll(params.getExtraParams());
        }

        HashMap<String, Long> values = new HashMap<>(16);
        values.put("loadId", params.getLoadId());
        values.put("total", params.getTotalCostTime());
        values.put("finishedCode", (long) params.getFinishedCode());

        HashMap<String, String> strings = new HashMap<>(32);
        strings.put("domains", params.describeDnsIps());
        strings.put("headerHost", params.getHeaderHost());
        strings.put("originUrl", params.getOriginUrl());
        strings.put("firstDomain", params.getFirstDomain());
        strings.put("finishedUrl", params.getFinishedUrl());
        strings.put("allRetryTypes", params.describeRetryTypes());

        // Only the literal "success" is left out. An empty string, which FetchSession stores when
        // there was no exception, is still sent.
        if (!"success".equals(params.getFinishedException())) {
            strings.put("finishedE", params.getFinishedException());
        }
        if (params.isClosePreheat()) {
            strings.put("closePreheat", "true");
        }
        if (params.isFreeFlow()) {
            strings.put("freeFlow", "true");
        }
        if (cancel) {
            strings.put("isCancel", "true");
        }
        // Keys are numbered from 1 by list position, so two retries give load_1_cost through
        // retry_2_fetch_type. A null retry at position 2 leaves a gap with no load_2_ or retry_2_
        // keys.
        final List<RetryParams> retries = params.getRetries();
        for (int i = 0; i < retries.size(); i++) {
            final RetryParams retry = retries.get(i);
            if (retry != null) {
                values.put("load_" + (i + 1) + "_cost", retry.getCostTime());
                values.put("load_" + (i + 1) + "_code", (long) retry.getExceptionCode());
                strings.put("load_" + (i + 1) + "_e", retry.getExceptionDesc());
                strings.put("retry_" + (i + 1) + "_domain", retry.getRetryUrl());
                strings.put("retry_" + (i + 1) + "_type", retry.getRetryType());
                strings.put("retry_" + (i + 1) + "_fetch_type", retry.getFetchType());
            }
        }
        final List<FetchAttempt> attempts = params.getAttempts();
        // netLibrary is added as a tag only when there are attempts, and it comes from the first
        // attempt, not the last.
        if (attempts != null && attempts.size() > 0) {
            dim.put("netLibrary", params.resolveNetLibrary());
            for (int i = 0; i < attempts.size(); i++) {
                final FetchAttempt attempt = attempts.get(i);
                if (attempt.getProtocol() != null) {
                    strings.put("protocol_" + (i + 1), attempt.getProtocol());
                }
                // Timings are recorded for every attempt under its 1-based index, for example
                // dns_1 and dns_2.
                values.put("dns_" + (i + 1), attempt.getDnsCost());
                values.put("connect_" + (i + 1), attempt.getConnectCost());
                values.put("latency_" + (i + 1), attempt.getLatency());
                values.put("call_" + (i + 1), attempt.getCallCost());

                final String lastRemoteIp = attempt.getLastRemoteIp();
                if (lastRemoteIp != null) {
                    // Any address that isIpv4 rejects is tagged ipv6. The reuse flag is sent only
                    // for attempts that have a remote IP.
                    boolean isIpv4 = IpAddressParser.isIpv4(lastRemoteIp);
                    strings.put("remoteIp_" + (i + 1), lastRemoteIp);
                    dim.put("ipType_" + (i + 1), isIpv4 ? "ipv4" : "ipv6");
                    strings.put("isReuseConn_" + (i + 1), attempt.isReuseConn() + "");
                }

                // proxy and cacheStatus use keys without an index, so when several attempts carry
                // one, the last such attempt's value is the one sent.
                final String proxy = attempt.getProxy();
                if (proxy != null) {
                    strings.put("proxy", proxy);
                }

                if (attempt.isCached() && attempt.getCacheStatus() != null) {
                    strings.put("cacheStatus", attempt.getCacheStatus());
                }
            }
        }

        PmmParams pmmParams = new PmmParams.PmmParamsBuilder()
                .rate(monitorRate)
                .tags(dim)
                .extras(strings)
                .values(values)
                .build();
        EventTracker.getInstance().trackPmm(pmmParams);
    }

    /**
     * Returns the final element of the list, or null for a null or empty list.
     */
    @Nullable
    private static FetchAttempt lastAttempt(@Nullable List<FetchAttempt> attempts) {
        return attempts != null && attempts.size() > 0 ? attempts.get(attempts.size() - 1) : null;
    }

    /**
     * Failure report for a finished fetch; its last attempt supplies the network library and DNS
     * detail.
     */
    public static void reportFetchFailure(String businessType, FetchResult fetchResult) {
        sendFailureReport(businessType, fetchResult.canceled, fetchResult.fetchType,
                fetchResult.url, fetchResult.errorCode, fetchResult.counter, fetchResult.exception,
                lastAttempt(fetchResult.attempts));
    }

    public static void reportLoadFailure(String businessType, RequestReport report) {
        sendFailureReport(businessType, report.success, report.remoteIp, report.protocol,
                report.attemptCount, report.statusCode, report.exception, report.errorInfo);
    }
}
