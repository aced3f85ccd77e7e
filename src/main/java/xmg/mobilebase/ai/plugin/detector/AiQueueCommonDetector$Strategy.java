/*
 * Three bare strategy constants with no fields or behavior.
 */
package xmg.mobilebase.ai.plugin.detector;

public enum AiQueueCommonDetector$Strategy {
    NONE,
    DISCARD_HEAD,
    DISCARD_TAIL
}
