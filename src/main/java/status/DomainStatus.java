package status;

/**
 * State of one CDN domain: whether it is used, the failures that count toward disabling it, and
 * the calls made while disabled that count toward probing it again.
 */
public class DomainStatus {

    private final String domain;
    private volatile boolean enabled = true;
    private volatile int failedCount;
    private volatile int upgradeCount;

    public DomainStatus(String domain) {
        this.domain = domain;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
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

    public int getUpgradeCount() {
        return upgradeCount;
    }

    public void setUpgradeCount(int upgradeCount) {
        this.upgradeCount = upgradeCount;
    }

    public synchronized void increaseUpgradeCount() {
        upgradeCount++;
    }
}
