/*
 * Listens to one load's lifecycle: each callback writes a log line and feeds a MonitorParams that
 * is reported when the load ends. onOptimalUrl and onLoadStart record the origin, domains and
 * header host. The retry callbacks append a retry entry and call the failure report. The terminal
 * callbacks record the finished result, and all except onIgnoredFailure hand the params to
 * CdnReporter. onLoadStart must run before any log builder that prints domains, because they call
 * domains.toString().
 */
package app.cdn;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.List;

import app.cdn3.ElapsedTimeUtil;
import app.cdn3.UrlUtils2;
import log.Logger;

public class FetchSession {

    private static final String TAG = "Cdn.EventListener";

    /**
     * Kept here as well as in monitorParams so every log builder can add it; set by onOptimalUrl.
     */
    private boolean closePreheat = false;
    private final String businessType;
    private final long loadId;
    private final MonitorParams monitorParams = new MonitorParams();
    /**
     * Set by onLoadStart and printed by describeResult and describeSuccess; null until then.
     */
    private List<String> domains;

    public FetchSession(long loadId, String businessType, String process) {
        this.loadId = loadId;
        this.businessType = businessType;
        monitorParams.setLoadId(loadId);
        monitorParams.setBusinessType(businessType);
        monitorParams.setProcess(process);
    }

    /**
     * Records the result first, so the monitor record sent next carries the finished fields. That
     * record is sent on every call, even when recordResult kept an earlier result. Any code other
     * than 200 is also passed to reportFetchFailure. A null logMsg skips the debug line.
     */
    private void finishLoad(FetchResult fetchResult, String logMsg) {
        if (logMsg != null) {
            Logger.debug(TAG, businessType + logMsg + describeResult(fetchResult));
        }
        recordResult(fetchResult);
        CdnReporter.reportParams(fetchResult.canceled, monitorParams);
        if (fetchResult.errorCode != 200) {
            CdnReporter.reportFetchFailure(businessType, fetchResult);
        }
    }

    private void recordResult(FetchResult fetchResult) {
        // only the first finished result is recorded
        synchronized (this) {
            // finishedCode 0 means nothing has been recorded yet: a first result with 200 is kept
            // and a later 404 is ignored. A result whose code is 0 leaves the slot open for the
            // next one.
            if (monitorParams.getFinishedCode() != 0) {
                return;
            }
            monitorParams.setFinishedCode(fetchResult.errorCode);
        }
        // These writes run after the lock is released; only the check-and-set of the code is done
        // under the lock.
        monitorParams.setFinishedUrl(fetchResult.url);
        monitorParams.setFinishedDomain(fetchResult.domain);
        monitorParams.setFinishedType(fetchResult.resultType);
        monitorParams.setFinishedFetchType(fetchResult.fetchType);
        monitorParams.setTotalCostTime(fetchResult.totalCost);
        monitorParams.setRequestCounter("" + fetchResult.counter);
        monitorParams.setFinishedException(fetchResult.exception != null ? fetchResult.exception.toString() : "");
        monitorParams.setAttempts(fetchResult.attempts);
    }

    private String describeResult(FetchResult fetchResult) {
        StringBuilder sb = new StringBuilder();
        sb.append(", loadId:");
        sb.append(loadId);
        sb.append(", fetchType:");
        sb.append(fetchResult.fetchType);
        if (fetchResult.canceled) {
            sb.append(", cancel:true");
            // Cancel cost is measured at log time, counted from the stored cancel stamp.
            long cancelCost = ElapsedTimeUtil.elapsedMillisSince(fetchResult.cancelTime);
            sb.append(", cancelCost:");
            sb.append(cancelCost);
        }
        sb.append(", counter:");
        sb.append(fetchResult.counter);
        sb.append(", lately:");
        sb.append(fetchResult.lastCost);
        sb.append(", total:");
        sb.append(fetchResult.totalCost);
        if (closePreheat) {
            sb.append(", closePreheat:");
            sb.append(closePreheat);
        }
        sb.append(", errorCode:");
        sb.append(fetchResult.errorCode);
        sb.append(", e:");
        sb.append(fetchResult.exception != null ? fetchResult.exception.toString() : "");
        sb.append(", failedUrl:");
        sb.append(fetchResult.url);
        sb.append(", allDomains:");
        sb.append(domains.toString());
        // The attempt is printed only when the list holds exactly counter entries; with counter 3
        // and three attempts, index 2 is shown.
        if (fetchResult.attempts != null && fetchResult.attempts.size() == fetchResult.counter) {
            final FetchAttempt attempt = fetchResult.attempts.get(fetchResult.counter - 1);
            if (attempt != null) {
                sb.append(", ");
                sb.append(attempt);
            }
        }
        // Connection detail comes from ConnectionInfoCache keyed by the result URL; an uncached
        // URL adds nothing.
        final String connInfo = connectionSuffix(fetchResult.url);
        if (!TextUtils.isEmpty(connInfo)) {
            sb.append(connInfo);
        }
        return sb.toString();
    }

    /**
     * Uses the same label layout as describeResult, filled from RequestReport fields, and looks up
     * connection text by report.protocol.
     */
    private String describeFailure(@NonNull RequestReport report) {
        StringBuilder sb = new StringBuilder();
        sb.append(", loadId:");
        sb.append(loadId);
        sb.append(", fetchType:");
        sb.append(report.remoteIp);
        if (report.success) {
            sb.append(", cancel:true");
            long cancelCost = ElapsedTimeUtil.elapsedMillisSince(report.costTime);
            sb.append(", cancelCost:");
            sb.append(cancelCost);
        }
        sb.append(", counter:");
        sb.append(report.statusCode);
        sb.append(", lately:");
        sb.append(report.startTime);
        sb.append(", total:");
        sb.append(report.endTime);
        if (closePreheat) {
            sb.append(", closePreheat:");
            sb.append(closePreheat);
        }
        sb.append(", errorCode:");
        sb.append(report.attemptCount);
        sb.append(", e:");
        sb.append(report.exception != null ? report.exception.toString() : "");
        sb.append(", failedUrl:");
        sb.append(report.protocol);
        if (report.errorInfo != null) {
            sb.append(", ");
            sb.append(report.errorInfo);
        }
        final String connInfo = connectionSuffix(report.protocol);
        if (!TextUtils.isEmpty(connInfo)) {
            sb.append(connInfo);
        }
        return sb.toString();
    }

    /**
     * Builds the success log suffix; it adds the content length but has no cancel, error or
     * connection parts.
     */
    private String describeSuccess(@NonNull FetchResult fetchResult, long contentLength) {
        StringBuilder sb = new StringBuilder();
        sb.append(", loadId:");
        sb.append(loadId);
        sb.append(", fetchType:");
        sb.append(fetchResult.fetchType);
        sb.append(", counter:");
        sb.append(fetchResult.counter);
        sb.append(", lately:");
        sb.append(fetchResult.lastCost);
        sb.append(", total:");
        sb.append(fetchResult.totalCost);
        sb.append(", size:");
        sb.append(contentLength);
        if (closePreheat) {
            sb.append(", closePreheat:");
            sb.append(closePreheat);
        }
        sb.append(", fetchUrl:");
        sb.append(fetchResult.url);
        sb.append(", allDomains:");
        sb.append(domains.toString());
        if (fetchResult.attempts != null && fetchResult.attempts.size() == fetchResult.counter) {
            final FetchAttempt attempt = fetchResult.attempts.get(fetchResult.counter - 1);
            if (attempt != null) {
                sb.append(", ");
                sb.append(attempt);
            }
        }
        return sb.toString();
    }

    /**
     * Steps run in order: log, failure report, then the retry entry is appended to monitorParams.
     * A report with success true replaces the caller's message with the no-retry text.
     */
    private void reportFailure(@NonNull RequestReport report, String logMsg) {
        if (report.success)
            logMsg = " load failed, no need retry";
        Logger.warn(TAG, businessType + logMsg + describeFailure(report));
        CdnReporter.reportLoadFailure(businessType, report);
        recordFailure(report);
    }


    private void recordFailure(RequestReport report) {
        // Copies the report into a RetryParams; CdnReporter later emits it as the load_N_ and
        // retry_N_ keys.
        RetryParams params = new RetryParams();
        params.setRetryType(report.host);
        params.setFetchType(report.remoteIp);
        params.setRetryUrl(report.errorMsg);
        params.setRetryTimes(report.statusCode);
        params.setCostTime(report.startTime);
        params.setExceptionCode(report.attemptCount);
        params.setExceptionDesc(report.exception != null ? report.exception.toString() : "");

        // The append holds the session lock that recordResult also takes.
        synchronized (this) {
            monitorParams.addRetry(params);
        }
    }

    /**
     * Returns ", " plus the cached text, or "" when the URL has no entry.
     */
    private String connectionSuffix(String url) {
        StringBuilder sb = new StringBuilder();
        final String connInfo = ConnectionInfoCache.connectionInfos.get(url);
        if (!TextUtils.isEmpty(connInfo)) {
            sb.append(", ");
            sb.append(connInfo);
        }
        return sb.toString();
    }

    /**
     * The five retry callbacks differ only in their log message; each appends one retry entry and
     * calls reportLoadFailure once.
     */
    public void onDowngradeRetry(@NonNull RequestReport report) {
        reportFailure(report, " load failed, downgrade retry");
    }

    public void onOneTimeRetry(@NonNull RequestReport report) {
        reportFailure(report, " load failed, one time retry");
    }

    public void onHttpReplaceRetry(@NonNull RequestReport report) {
        reportFailure(report, " load failed, replace http retry");
    }

    public void onDomainRedirectRetry(@NonNull RequestReport report) {
        reportFailure(report, " load failed, redirect domain retry");
    }

    public void onQueryRemovedRetry(@NonNull RequestReport report) {
        reportFailure(report, " load failed, remove query retry");
    }

    /**
     * Ends the load without a monitor record; only 403 and 451 are passed on as failure reports.
     * The result is still recorded, so a later terminal callback is ignored when this code is
     * non-zero.
     */
    public void onIgnoredFailure(@NonNull FetchResult fetchResult) {
        Logger.debug(TAG, businessType + " load failed, end for ignore" + describeResult(fetchResult));
        if (fetchResult.errorCode == 403 || fetchResult.errorCode == 451) {
            CdnReporter.reportFetchFailure(businessType, fetchResult);
        }
        recordResult(fetchResult);
    }

    public void onUnknownFailure(@NonNull FetchResult fetchResult) {
        finishLoad(fetchResult, " load failed, end for unknown");
    }

    public void onDisconnected(@NonNull FetchResult fetchResult) {
        finishLoad(fetchResult, " load failed, end for disconnected");
    }

    public void onOneTimeFailure(@NonNull FetchResult fetchResult) {
        finishLoad(fetchResult, " load failed, end for one time");
    }

    public void onLimitReached(@NonNull FetchResult fetchResult) {
        finishLoad(fetchResult, " load failed, end for limit times");
    }

    /**
     * Logs at info level with the size, then passes null so finishLoad adds no second line.
     */
    public void onLoadSuccess(@NonNull FetchResult fetchResult, long contentLength) {
        Logger.info(TAG, businessType + " load success" + describeSuccess(fetchResult, contentLength));
        finishLoad(fetchResult, null);
    }


    /**
     * The domains list is held by reference, both here and as the monitor's DNS list. In a
     * downgrade-IP fetch with counter 2, firstDomain is stored as the extra param downgradeIp_2,
     * which the reporter sends as a tag.
     */
    public void onLoadStart(String fetchType, int counter, String fetchUrl, String firstDomain, @NonNull List<String> domains, boolean downgradeIpFetch, final String headerHost) {
        this.domains = domains;
        String info = businessType + " load start, loadId:" + loadId
                + ", fetchType:" + fetchType
                + ", counter:" + counter;
        if (downgradeIpFetch) {
            info += ", downgradeIp headerHost:" + headerHost + ", fetchUrl:" + fetchUrl;
        } else {
            info += ", fetchUrl:" + fetchUrl;
        }
        Logger.info(TAG, info);
        monitorParams.setFirstDomain(firstDomain);
        if (downgradeIpFetch) {
            monitorParams.addExtraParam("downgradeIp_" + counter, firstDomain);
        }
        monitorParams.setHeaderHost(headerHost);
        monitorParams.setDnsIps(domains);
    }

    /**
     * Stores the preheat, free-flow and origin details; the origin domain is the host that
     * UrlUtils2 extracts from originUrl. The log line shows the time elapsed since startOpt.
     */
    public void onOptimalUrl(boolean closePreheat, boolean canFake, final long startOpt, String originUrl, String optimalUrl) {
        this.closePreheat = closePreheat;
        monitorParams.setClosePreheat(closePreheat);
        monitorParams.setFreeFlow(canFake);
        monitorParams.setOriginUrl(originUrl);
        monitorParams.setOriginDomain(UrlUtils2.getHost(originUrl));
        Logger.log(TAG, businessType + " loadId:" + loadId + ", getOptimalFetcherUrl cost:" + ElapsedTimeUtil.elapsedMillisSince(startOpt)
                + " ms, \n" + optimalUrl);
    }

    /**
     * Lets callers supply a load id; BusinessSessionFactory treats -1 as a request to allocate
     * one.
     */
    public interface SessionFactory {

        @NonNull
        FetchSession create(long loadId);
    }
}
