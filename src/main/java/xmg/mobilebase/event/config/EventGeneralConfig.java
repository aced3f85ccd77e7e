package xmg.mobilebase.event.config;

/**
 * SDK-wide settings: how many events the store may hold and how many go in one request.
 */
public class EventGeneralConfig {
    public static final int DEFAULT_DISK_CACHE_LIMIT = 1000;
    public static final int DEFAULT_BATCH_SIZE = 20;

    private int diskCacheLimit = DEFAULT_DISK_CACHE_LIMIT;
    private int batchSize = DEFAULT_BATCH_SIZE;

    public int getDiskCacheLimit() {
        return diskCacheLimit;
    }

    public void setDiskCacheLimit(int diskCacheLimit) {
        this.diskCacheLimit = diskCacheLimit;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
