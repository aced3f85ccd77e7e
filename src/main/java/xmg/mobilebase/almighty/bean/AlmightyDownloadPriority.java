package xmg.mobilebase.almighty.bean;

/**
 * Priority of a model or library download; a null priority counts as HIGH.
 */
public enum AlmightyDownloadPriority {
    HIGH,
    LOW
}
