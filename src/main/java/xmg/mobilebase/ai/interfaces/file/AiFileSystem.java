package xmg.mobilebase.ai.interfaces.file;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import xmg.mobilebase.ai.interfaces.file.listener.AiFileDownloadListener;

/**
 * 提供文件操作的接口
 */
public interface AiFileSystem {

    /**
     * 下载文件
     *
     * @param keyList  资源唯一标识
     * @param listener 回调
     * @param force    强制下载
     * @param priority 资源优先级
     */
    @Keep
    void download(@NonNull List<String> keyList, @Nullable AiFileDownloadListener listener, boolean force, @Nullable String priority);

    /**
     * 下载所有文件
     *
     * @param keyList  资源唯一标识
     * @param listener 回调
     * @param force    是否强制下载
     * @param priority high（高优先级）/low（低优先级）
     */
    void downloadFiles(@NonNull List<String> keyList, @Nullable AiFileDownloadListener listener, boolean force, @Nullable String priority);

    /**
     * Gets path.
     *
     * @param key the key
     * @return the path
     */
    @Keep
    @Nullable
    String getPath(@NonNull String key);

    /**
     * 获取版本
     *
     * @param key the key
     * @return the version
     */
    @Keep
    @Nullable
    String getVersion(@NonNull String key);

    /**
     * 是否正在下载
     *
     * @param key the key
     * @return the boolean
     */
    @Keep
    boolean isUpdating(@NonNull String key);
}
