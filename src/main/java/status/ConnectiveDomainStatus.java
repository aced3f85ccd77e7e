package status;

/**
 * Whether connections to one domain (or downgrade IP) are still tried, and the connection failures
 * that count toward closing it.
 */
public class ConnectiveDomainStatus {

    private final String domain;
    private volatile boolean open = true;
    private volatile int failedCount;

    public ConnectiveDomainStatus(String domain) {
        this.domain = domain;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public synchronized void increaseFailedCount() {
        failedCount++;
    }
}
