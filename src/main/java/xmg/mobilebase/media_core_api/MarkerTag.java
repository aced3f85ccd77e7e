package xmg.mobilebase.media_core_api;

/**
 * Marker interface without members.
 */
public interface MarkerTag {
}
