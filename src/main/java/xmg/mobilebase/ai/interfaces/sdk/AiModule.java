/*
 * Describes a pluggable AI module: its id, the process it targets, and whether it is supported,
 * installed and loaded, plus a start call.
 */
package xmg.mobilebase.ai.interfaces.sdk;

import androidx.annotation.NonNull;

/**
 * AI 插件模块
 */
public interface AiModule {
    enum Process {
        MAIN, FRAMEWORK,
        ALL
    }
    /**
     * 插件id
     */
    @NonNull String getId();
    /**
     * 进程
     */
    @NonNull Process getProcess();
    /**
     * 平台支持
     */
    boolean isSupported();
    /**
     * 模块是否安装
     */
    boolean isInstalled();
    /**
     * 模块是否加载
     */
    boolean isLoaded();
    /**
     * 启动模块
     */
    boolean start();
}
