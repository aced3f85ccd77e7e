/*
 * Sends per-request network metrics (URL, method, status, connection type, time, request and
 * response sizes) to ReportApi after logging them, when a remote flag allows it. Both public entry
 * points check isReportEnabled first and then go through logAndReport, which also resolves the
 * host's IP.
 */
package com.melvetor.bg.helper.network;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;

public class CmtUtils {

    /**
     * Negative sizes and cost are sent as 0. The IP comes from a blocking DNS lookup in
     * IpResolver, so calls must run off the main thread.
     */
    private static void logAndReport(String finalUrl, String method, int respCode, int connectType, long cost,
                                     long finalReqPkgLength, long finalRespPkgLength) {
        Log.debug("CmtUtils-Bg","cmtApiLog finalUrl = %s,method = %s,respCode = %s,connectType = %s,respTime = %s,finalReqPkgLenght = %s,finalRespPkgLength = %s",
                 finalUrl, method, respCode, connectType, cost, finalReqPkgLength, finalRespPkgLength);
        ReportApi report = ModuleApi.get(ReportApi.class);
        report.reportApi(finalUrl, method, respCode, connectType,
                IpResolver.resolveIp(finalUrl),
                finalReqPkgLength < 0 ? 0 : finalReqPkgLength,
                finalRespPkgLength < 0 ? 0 : finalRespPkgLength,
                cost < 0 ? 0 : cost);
    }

    /**
     * 上报接口的网络耗时、请求大小、返回大小信息
     */
    public static void report(String url, String method, int connType, int code, long cost, long reqBodyLength, long respLength) {
        if (!isReportEnabled()) {
            return;
        }
        Log.debug("CmtUtils-Bg","cmtReport connType=%s,url=%s,code=%s,reqPkgLength=%s,respPkgLength=%s", connType, url, code, reqBodyLength, respLength);

        logAndReport(url, method, code, connType, cost, reqBodyLength, Math.max(respLength, 0));
    }

    public static void reportFailure(String url, String method, int connType, int code, long cost, long reqBodyLength) {
        if (!isReportEnabled()) {
            return;
        }
        Log.debug("CmtUtils-Bg","cmtReportFailure connType=%s,url=%s,code=%s", connType, url, code);
        // Unlike report, any throwable from logging, lookup or reporting is caught here, and the
        // response size is always sent as 0.
        try {
            logAndReport(url, method, code, connType, cost, reqBodyLength, 0);
        } catch (Throwable throwable) {
            Log.e("CmtUtils-Bg","cmtReportFailure", throwable);
        }
    }

    public static boolean isReportEnabled() {
        RemoteConfigApi remoteConfigApi = ModuleApi.get(RemoteConfigApi.class);
        // Read on every call, so a config change takes effect on the next report; true is passed
        // as the fallback value.
        return remoteConfigApi.isFlowControl("network.monitor_report_new", true);
    }
}
