package xmg.mobilebase.event.config;

/**
 * Settings of one report URL; a deprecated URL takes no more events.
 */
public class EventDomainConfig {
    private boolean deprecated;

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }
}
