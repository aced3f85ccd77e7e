/*
 * Combines okdownload listener events with Iris download callbacks. It adds hooks for a timer
 * timeout, task failure, a timestamp reset and binding the caller's callback, so one object can
 * receive engine events and pass results on to a caller.
 */
package app.iris.listener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import am_okdownload.DownloadTask;

import xmg.mobilebase.irisinterface.IrisCallback;
import xmg.mobilebase.irisinterface.IrisDownloadCallback;
import xmg.mobilebase.irisinterface.IrisResult;

public interface DownloadTaskCallback extends am_okdownload.DownloadListener, IrisDownloadCallback {

    /**
     * timer 触发的超时回调
     */
    void onTimeout(@Nullable DownloadTask downloadTask);

    /**
     * 任务失败回调
     */
    void onTaskFailed(@NonNull DownloadTask task, int reason, @Nullable Exception exception);

    /**
     * 设置起始偏移并重置计时
     */
    void resetTimestamps(long timestamp);

    /**
     * 设置下载回调
     */
    void setCallback(@Nullable IrisCallback<IrisResult> callback);
}
