package xmg.mobilebase.common_upgrade.report;

/**
 * Outcome of asking for a hot patch. No outcome is defined; reportRequestStatus takes the type
 * only.
 */
public enum PatchRequestStatus {
}
