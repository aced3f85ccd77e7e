/*
 * Immutable outcome of one fetch, handed to FetchSession's terminal callbacks and to the failure
 * report. Both durations are measured in the constructor, so they reflect when the object was
 * built, not when it is later read. attempts is stored as the given list, not a copy.
 */
package app.cdn;

import androidx.annotation.Nullable;

import java.util.List;

import app.cdn3.ElapsedTimeUtil;

public class FetchResult {
    public final boolean canceled;
    public final int counter;
    public final long cancelTime;
    public final long lastCost;
    public final long totalCost;
    public final int errorCode;
    public final String resultType;
    public final String fetchType;
    public final String url;
    public final String domain;
    @Nullable
    public final Exception exception;
    @Nullable
    public final List<FetchAttempt> attempts;

    public FetchResult(long lastStartTime,
                       long firstStartTime,
                       String resultType,
                       String fetchType,
                       boolean canceled,
                       long cancelTime,
                       int counter,
                       String url,
                       String domain,
                       int errorCode,
                       @Nullable Exception exception,
                       @Nullable List<FetchAttempt> attempts) {

        // lastCost is measured from lastStartTime and totalCost from firstStartTime; both stop at
        // this constructor call.
        this.lastCost = ElapsedTimeUtil.elapsedMillisSince(lastStartTime);
        this.totalCost = ElapsedTimeUtil.elapsedMillisSince(firstStartTime);
        this.resultType = resultType;
        this.fetchType = fetchType;
        this.canceled = canceled;
        this.cancelTime = cancelTime;
        this.counter = counter;
        this.url = url;
        this.domain = domain;
        this.errorCode = errorCode;
        this.exception = exception;
        this.attempts = attempts;
    }
}
