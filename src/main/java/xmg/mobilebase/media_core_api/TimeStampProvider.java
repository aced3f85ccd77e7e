/*
 * Host-supplied timestamp source that TimeStampShell forwards to.
 */
package xmg.mobilebase.media_core_api;

public interface TimeStampProvider {
    long getTimeStamp();
}
