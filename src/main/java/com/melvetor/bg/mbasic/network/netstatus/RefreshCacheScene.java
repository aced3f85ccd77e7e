package com.melvetor.bg.mbasic.network.netstatus;

/**
 * Why the cached network status is refreshed.
 */
public enum RefreshCacheScene {
    Timer,
    SIGNAL_STRENGTHS_CHANGED,
    NET_STATUS_CHANGED
}
