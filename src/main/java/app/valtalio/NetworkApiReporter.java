/*
 * Turns a captured HTTP call log into a metrics report through CmtUtils, and also reports failures
 * given as plain values. reportApi needs a filter and the report switch, lets the filter gate by
 * URL and by call data, fills a missing response code from the filter, then derives connection
 * type, response size and optional timings.
 */
package app.valtalio;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import log.Logger;

import app.netmonitor.HttpCallLog;
import app.netmonitor.HttpLogFilter;

import app.thread.ThreadUtil2;

public class NetworkApiReporter {

    @WorkerThread
    public static void reportApi(HttpCallLog callLog, @Nullable HttpLogFilter filterConfig) {
        if (filterConfig == null) {
            return;
        }
        if (!CmtUtils.isReportEnabled()) {
            return;
        }

        String url = callLog.getUrlString();
        // Reporting goes on only when isExcluded returns true for the URL; otherwise it stops
        // here.
        if (!filterConfig.isExcluded(url)) {
            Logger.log("NetworkApiReporter", "reportApi ignore for url, url=" + url);
            return;
        }

        int result = callLog.getResponse().getHttpCode();
        if (!callLog.getResponse().hasResponse()) {
            // without a response the filter supplies the code
            result = filterConfig.getPriority(callLog);
            // The substituted code is written back, so the log itself now carries it.
            callLog.getResponse().setHttpCode(result);
        }
        // Likewise reporting goes on only when shouldSkip returns true.
        if (!filterConfig.shouldSkip(callLog)) {
            Logger.i("NetworkApiReporter", "reportApi ignore for data, url=" + url);
            return;
        }

        String method = callLog.getRequest().getMethod();
        long respSize = callLog.getResponse().getContentLength();
        int connectType;

        // connection types of the report: 3 or 1
        if (callLog.getResponse().hasResponse()) {
            connectType = callLog.getResponse().isWifi() ? 3 : 1;
        } else {
            connectType = 1;
            // Without a response the size is forced to 0 whatever the log holds.
            respSize = 0;
        }

        HttpCallLog.CostDetail costDetail = callLog.getCostDetail();
        Long netTime = null;
        Long serverTime = null;
        if (costDetail != null) {
            // Only positive costs are sent; zero or negative leaves the value null.
            if (costDetail.getNetCost() > 0) {
                netTime = costDetail.getNetCost();
            }
            if (costDetail.getServerCost() > 0) {
                serverTime = costDetail.getServerCost();
            }
        }
        CmtUtils.reportCmtApi(callLog.getUrlString(), method,
                connectType, result,
                callLog.getDuration(), callLog.getRequest().getContentLength(), respSize,
                netTime, serverTime);
    }

    @WorkerThread
    public static void reportApiFailureAsync(final String url, final String method, final boolean isWifi, final int code, final long respTime, final long reqLength) {
        // Because this runs on a background thread, runSafely in CmtUtils then runs the report
        // inline.
        ThreadUtil2.runInBackground(() -> {
            int type = isWifi ? 3 : 1;
            CmtUtils.reportCmtFailure(url, method, type, code, respTime, reqLength, respTime, null);
        });
    }
}
