package xmg.mobilebase.common_upgrade.report;

/**
 * Outcome of asking for a hot patch. The tree names no outcome yet; reportRequestStatus takes the
 * type only.
 */
public enum PatchRequestStatus {
}
