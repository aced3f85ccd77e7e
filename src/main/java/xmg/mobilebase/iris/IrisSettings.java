/*
 * Each getter reads the current config on every call, so a changed config takes effect on the next
 * read. A null config, or a value of 0 or below, gives the constant default.
 */
package xmg.mobilebase.iris;

/**
 * Download limits: the app's IrisConfig where it sets one, else the defaults.
 */
public final class IrisSettings {
    /**
     * The defaults in milliseconds are 600,000 for pending, 1,800,000 for waiting, 86,400,000 for
     * paused and 604,800,000 for task expiry.
     */
    static final long DEFAULT_PENDING_TIMEOUT = 10 * 60 * 1000L;
    static final long DEFAULT_WAITING_TIMEOUT = 30 * 60 * 1000L;
    static final long DEFAULT_PAUSED_TIMEOUT = 24 * 60 * 60 * 1000L;
    static final int DEFAULT_MAX_RETRY_COUNT = 3;
    /**
     * The trailing L makes the last multiplication long; 7*24*60*60 is 604,800 and still fits an
     * int before that step.
     */
    static final long DEFAULT_TASK_EXPIRE_MILLIS = 7 * 24 * 60 * 60 * 1000L;

    private IrisSettings() {
    }

    public static long getPendingTimeout() {
        IrisConfig config = IrisDownloadManager.getConfig();
        return config != null && config.getPendingTimeout() > 0 ? config.getPendingTimeout() : DEFAULT_PENDING_TIMEOUT;
    }

    public static long getWaitingTimeout() {
        IrisConfig config = IrisDownloadManager.getConfig();
        return config != null && config.getWaitingTimeout() > 0 ? config.getWaitingTimeout() : DEFAULT_WAITING_TIMEOUT;
    }

    public static long getPausedTimeout() {
        IrisConfig config = IrisDownloadManager.getConfig();
        return config != null && config.getPausedTimeout() > 0 ? config.getPausedTimeout() : DEFAULT_PAUSED_TIMEOUT;
    }

    public static int getMaxRetryCount() {
        IrisConfig config = IrisDownloadManager.getConfig();
        // A config retry count of 0 or of -1 both give 3.
        return config != null && config.getMaxRetryCount() > 0 ? config.getMaxRetryCount() : DEFAULT_MAX_RETRY_COUNT;
    }

    public static long getTaskExpireMillis() {
        IrisConfig config = IrisDownloadManager.getConfig();
        return config != null && config.getTaskExpireMillis() > 0 ? config.getTaskExpireMillis() : DEFAULT_TASK_EXPIRE_MILLIS;
    }
}
