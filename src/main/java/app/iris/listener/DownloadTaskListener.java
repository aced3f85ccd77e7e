/*
 * Declares an okdownload listener to which DownloadTaskCallback observers can be added and from
 * which they can be removed.
 */
package app.iris.listener;

import androidx.annotation.Nullable;

public interface DownloadTaskListener extends am_okdownload.DownloadListener {

    /**
     * 添加被监听对象
     */
    void addListener(@Nullable DownloadTaskCallback observer);

    /**
     * 移除被监听对象
     */
    void removeListener(@Nullable DownloadTaskCallback observer);

}
