/*
 * Holds five limits that IrisSettings reads through IrisDownloadManager.getConfig(): three state
 * timeouts and a task expiry, all in milliseconds, plus a retry count. Every setter returns this,
 * so a config can be built in one chain. A field never set stays at Java's default of 0 and so
 * falls back to its default.
 */
package xmg.mobilebase.iris;

/**
 * Limits the app may set for downloads (HostDelegate.getConfig()); a value of 0 or less keeps the
 * default of IrisSettings.
 */
public class IrisConfig {
    private long pendingTimeout;
    private long waitingTimeout;
    private long pausedTimeout;
    /**
     * Only values above 0 are taken, so a config cannot bring the retry count down to zero.
     */
    private int maxRetryCount;
    private long taskExpireMillis;

    public long getPendingTimeout() {
        return pendingTimeout;
    }

    public IrisConfig setPendingTimeout(long pendingTimeout) {
        this.pendingTimeout = pendingTimeout;
        return this;
    }

    public long getWaitingTimeout() {
        return waitingTimeout;
    }

    public IrisConfig setWaitingTimeout(long waitingTimeout) {
        this.waitingTimeout = waitingTimeout;
        return this;
    }

    public long getPausedTimeout() {
        return pausedTimeout;
    }

    public IrisConfig setPausedTimeout(long pausedTimeout) {
        this.pausedTimeout = pausedTimeout;
        return this;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public IrisConfig setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
        return this;
    }

    public long getTaskExpireMillis() {
        return taskExpireMillis;
    }

    public IrisConfig setTaskExpireMillis(long taskExpireMillis) {
        this.taskExpireMillis = taskExpireMillis;
        return this;
    }
}
