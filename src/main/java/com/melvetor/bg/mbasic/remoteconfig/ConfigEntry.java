package com.melvetor.bg.mbasic.remoteconfig;

import androidx.annotation.NonNull;

/**
 * 远程配置项
 */
public interface ConfigEntry {
    /**
     * 配置项ID
     * @return 配置项ID，不能为空
     */
    @NonNull
    String name();

    /**
     * 配置项的值
     * @return 配置项的值，不能为空
     */
    @NonNull
    String value();
}
