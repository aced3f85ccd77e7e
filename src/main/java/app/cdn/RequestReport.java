/*
 * Holds the outcome of one fetch request: host, remote IP, success flag, cost time, status code,
 * protocol, error text, attempt count, and an optional exception and failed attempt. Every field
 * is final and set once in the constructor.
 */
package app.cdn;

import androidx.annotation.Nullable;

import app.cdn3.ElapsedTimeUtil;

public class RequestReport {
    public final long startTime;
    public final long endTime;
    public final String host;
    public final String remoteIp;
    public final boolean success;
    public final long costTime;
    public final int statusCode;
    public final String protocol;
    public final String errorMsg;
    public final int attemptCount;
    @Nullable
    public final Exception exception;
    @Nullable
    public final FetchAttempt errorInfo;

    public RequestReport(long startTime, long endTime, String host, String remoteIp,
                         boolean success, long costTime, int statusCode, String protocol,
                         String errorMsg, int attemptCount, @Nullable Exception exception,
                         @Nullable FetchAttempt attemptResult) {
        // Both times are run through ElapsedTimeUtil.elapsedMillisSince, so these fields hold that
        // call's result rather than the raw arguments; costTime, by contrast, is stored exactly as
        // passed.
        this.startTime = ElapsedTimeUtil.elapsedMillisSince(startTime);
        this.endTime = ElapsedTimeUtil.elapsedMillisSince(endTime);
        this.host = host;
        this.remoteIp = remoteIp;
        this.success = success;
        this.costTime = costTime;
        this.statusCode = statusCode;
        this.protocol = protocol;
        this.errorMsg = errorMsg;
        this.attemptCount = attemptCount;
        this.exception = exception;
        // The attemptResult argument is exposed under the name errorInfo.
        this.errorInfo = attemptResult;
    }
}
