/*
 * Mutable per-load record that FetchSession fills over the course of a load and
 * CdnReporter.reportParams turns into tags, extras and values. FetchSession's recordResult treats
 * finishedCode 0 as the unfinished marker. Retries only grow, through addRetry. Getters return the
 * live lists and map, so the reporter reads whatever the session has added so far.
 */
package app.cdn;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.cdn3.UrlUtils2;

public class MonitorParams {

    private String businessType;
    private long loadId;
    private long totalCostTime;
    private String requestCounter;
    private boolean closePreheat;
    private boolean freeFlow;
    private String headerHost;
    /**
     * Null until the first addExtraParam; the reporter checks for null before merging.
     */
    private Map<String, String> extraParams;

    @Nullable
    private List<FetchAttempt> attempts;
    /**
     * Replaced by setDnsIps with the caller's list; it starts empty so describeDnsIps has a list
     * to join before onLoadStart.
     */
    private List<String> dnsIps = new ArrayList<>();

    // retry params
    private List<RetryParams> retries = new ArrayList<>();

    private int finishedCode;
    private String finishedType;
    private String finishedFetchType;
    public String finishedException;
    private String finishedDomain;
    private String finishedUrl;
    private String originDomain;

    private String originUrl;
    private String firstDomain;
    private String process;
    /**
     * Falls back to "empty" until resolveNetLibrary finds an attempt.
     */
    @NonNull
    private String netLibrary = "empty";

    /**
     * A later add with the same key overwrites the earlier value.
     */
    public void addExtraParam(@NonNull String key, @NonNull String value) {
        if (extraParams == null) {
            extraParams = new HashMap<>(4);
        }
        extraParams.put(key, value);
    }

    /**
     * Returns "no_need" when there are no retries, otherwise the retry types joined by commas.
     * Null entries are skipped: [A, null, B] gives "A,B".
     */
    public String describeRetryTypes() {
        final int size = retries.size();
        if (size == 0)
            return "no_need";

        StringBuilder sb = new StringBuilder();
        for (int i = 0 ; i < size ;i++) {
            RetryParams retryParams = retries.get(i);
            if (retryParams != null) {
                sb.append(retryParams.getRetryType());
                if (i != size - 1)
                    sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Takes the first attempt's library and caches it in the field, so a later call with attempts
     * cleared still returns the last value found.
     */
    public String resolveNetLibrary() {
        if (attempts != null && attempts.size() > 0) {
            netLibrary = attempts.get(0).getNetLibrary();
        }
        return netLibrary;
    }

    /**
     * Log-only summary; it leaves out attempts, extra params, the preheat and free-flow flags,
     * header host, load id and process.
     */
    @Override
    public String toString() {
        return "CdnMonitorParams{" +
                "allRetryTypes=" + describeRetryTypes() +
                ", finishedType='" + finishedType + '\'' +
                ", finishedFetchType='" + finishedFetchType + '\'' +
                ", finishedException='" + finishedException + '\'' +
                ", originDomain='" + originDomain + '\'' +
                ", finishedDomain='" + finishedDomain + '\'' +
                ", originUrl='" + originUrl + '\'' +
                ", firstDomain='" + firstDomain + '\'' +
                ", finishedUrl='" + finishedUrl + '\'' +
                ", finishedCode='" + finishedCode + '\'' +
                ", domains=" + describeDnsIps() +
                ", requestCounter='" + requestCounter + '\'' +
                ", businessType='" + businessType + '\'' +
                ", totalCostTime=" + totalCostTime +
                '}';
    }

    public void setClosePreheat(boolean closePreheat) {
        this.closePreheat = closePreheat;
    }

    public void setFinishedException(String finishedException) {
        this.finishedException = finishedException;
    }

    public void setFinishedCode(int finishedCode) {
        this.finishedCode = finishedCode;
    }

    public void setFinishedDomain(String finishedDomain) {
        this.finishedDomain = finishedDomain;
    }

    public void setFinishedFetchType(String finishedFetchType) {
        this.finishedFetchType = finishedFetchType;
    }

    public void setFinishedType(String finishedType) {
        this.finishedType = finishedType;
    }

    public void setFinishedUrl(String finishedUrl) {
        this.finishedUrl = finishedUrl;
    }

    public void setFirstDomain(String firstDomain) {
        this.firstDomain = firstDomain;
    }

    public void setFreeFlow(boolean freeFlow) {
        this.freeFlow = freeFlow;
    }

    public void setHeaderHost(String headerHost) {
        this.headerHost = headerHost;
    }

    public void setAttempts(@Nullable List<FetchAttempt> attempts) {
        this.attempts = attempts;
    }

    public void setLoadId(long loadId) {
        this.loadId = loadId;
    }

    public void setOriginDomain(String originDomain) {
        this.originDomain = originDomain;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public void setRequestCounter(String requestCounter) {
        this.requestCounter = requestCounter;
    }

    public void setTotalCostTime(long totalCostTime) {
        this.totalCostTime = totalCostTime;
    }

    /**
     * Not synchronized itself; FetchSession wraps its call in its own lock.
     */
    public void addRetry(@NonNull RetryParams retri) {
        retries.add(retri);
    }

    /**
     * Joins the DNS list via UrlUtils2; the reporter sends the result as "domains".
     */
    public String describeDnsIps() {
        return UrlUtils2.join(dnsIps);
    }

    public String getBusinessType() {
        return businessType;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    /**
     * Read under FetchSession's lock for the first-result check.
     */
    public int getFinishedCode() {
        return finishedCode;
    }

    public String getFinishedDomain() {
        return finishedDomain;
    }

    public String getFinishedException() {
        return finishedException;
    }

    public String getFinishedFetchType() {
        return finishedFetchType;
    }

    public String getFinishedType() {
        return finishedType;
    }

    public String getFinishedUrl() {
        return finishedUrl;
    }

    public String getFirstDomain() {
        return firstDomain;
    }

    public String getHeaderHost() {
        return headerHost;
    }

    /**
     * Null until a finished result sets it, and stays null if that result had no attempts.
     */
    @Nullable
    public List<FetchAttempt> getAttempts() {
        return attempts;
    }

    public long getLoadId() {
        return loadId;
    }

    public String getOriginDomain() {
        return originDomain;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    /**
     * Raw process value; the reporter maps it through ProcessNameUtil2 before tagging.
     */
    public String getProcess() {
        return process;
    }

    /**
     * Holds the result's counter as a decimal string, set by recordResult.
     */
    public String getRequestCounter() {
        return requestCounter;
    }

    /**
     * Returns the live list, which reportParams walks by index.
     */
    public List<RetryParams> getRetries() {
        return retries;
    }

    public long getTotalCostTime() {
        return totalCostTime;
    }

    public boolean isClosePreheat() {
        return closePreheat;
    }

    public boolean isFreeFlow() {
        return freeFlow;
    }

    /**
     * Stores the given list itself, so later changes by the caller show through.
     */
    public void setDnsIps(List<String> dnsIps) {
        this.dnsIps = dnsIps;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }
}
