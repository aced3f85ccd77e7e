package xmg.mobilebase.ai.plugin.detector;

public class AiQueueCommonDetector {
    /**
     * Three choices only: discard nothing, discard from the head, or discard from the tail.
     */
    public enum Strategy {
        NONE,
        DISCARD_HEAD,
        DISCARD_TAIL
    }
}
