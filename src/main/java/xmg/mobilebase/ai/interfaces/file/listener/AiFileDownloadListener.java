package xmg.mobilebase.ai.interfaces.file.listener;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * 下载回调接口类
 */
@Keep
public interface AiFileDownloadListener {
    /**
     * 全部下载成功
     *
     * @param key 下载的资源 id
     */
    void onSuccess(@NonNull String key);

    /**
     * 下载失败
     *
     * @param key 下载失败的资源 id
     */
    void onFailed(@NonNull String key);
}
