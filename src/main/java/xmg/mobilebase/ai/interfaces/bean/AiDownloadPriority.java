package xmg.mobilebase.ai.interfaces.bean;

/**
 * desc : AI 文件下载优先级
 */
public enum AiDownloadPriority {
    /**
     * 高
     */
    HIGH,
    /**
     * 低
     */
    LOW
}
