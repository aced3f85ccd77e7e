/*
 * Usage modes with fixed codes 0 to 2 in value; there is no lookup from a code back to a mode.
 */
package xmg.mobilebase.ai.interfaces.service.ai.config;

/**
 * desc : ai 使用模式
 */
public enum AiMode {
    /**
     * backend
     */
    BACKEND(0),
    /**
     * 一般流程
     */
    NORMAL(1),
    /**
     * 需要快速响应的流程
     */
    REALTIME(2);
    public final int value;

    AiMode(int value) {
        this.value = value;
    }

}
