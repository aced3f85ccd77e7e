package com.melvetor.bg.mbasic.domain;

/**
 * Server region whose hosts the app uses.
 */
public enum Region {
    SHANG_HAI,
    HONG_KONG,
    US,
    EU
}
