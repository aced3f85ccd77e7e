/*
 * Type with no members, passed to HorizonCompat attach and detach.
 */
package xmg.mobilebase.media_core_api;

public interface HorizonParams {
}
