package xmg.mobilebase.arch.config;

/**
 * Outcome of this process's last config update check: none yet, or checked with or without a new
 * config.
 */
public enum ConfigUpdateStatus {
    UNKNOWN,
    CHECKED_UPDATED,
    CHECKED_NOT_UPDATED
}
