package xmg.mobilebase.ai.interfaces.config;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import config.remote.ConfigListener;

/**
 * 配置系统
 */
public interface AiConfigSystem {
    /**
     * 获取配置项目
     */
    @Nullable
    @Keep
    String getString(@NonNull String key, @NonNull String subKey, @Nullable String defVal);

    /**
     * 获取配置项目
     */
    @Nullable
    @Keep
    String getString(@NonNull String key, @Nullable String defVal);
    /**
     * 配置是否命中
     *
     * @param key 配置key
     * @param defVal 默认值，如果未找到返回什么
     * @return boolean
     */
    @Keep
    boolean isHitTest(@NonNull String key, boolean defVal);

    /**
     * 配置命中字符串结果
     *
     * @param configKey     配置key
     * @param defaultResult 默认值，如果未找到返回什么
     * @return 字符串
     */
    @Keep
    @Nullable
    String getAbTestString(@NonNull String configKey, @Nullable String defaultResult);

    /**
     * 增加配置监听回调
     *
     * @param key      配置key
     * @param listener 回调
     */
    void addConfigListener(@NonNull String key, @NonNull ConfigListener listener);
}
