/*
 * Declares the logging module's contract: initialize it with app runtime details and an upload
 * configuration, then upload either a given local log file or the current logs, with results
 * reported through a TransferListener.
 */
package com.melvetor.bg.mbasic;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

import java.util.Map;

import app.transfer.AppRuntimeInfo;

import xmg.mobilebase.xlog.XlogUploadConfig;

import app.transfer.TransferListener;

@Api(isSingleton = true)
public interface XlogApi {

    /**
     * 日志初始化
     *
     * @param appRuntimeInfo 应用信息
     * @param xLogConfig     日志配置参数
     */
    void init(AppRuntimeInfo appRuntimeInfo, XlogUploadConfig xLogConfig);

    /**
     * 上传本地已有日志文件
     */
    void uploadLocalLog(TransferListener callback, String path);

    /**
     * 上传当前日志文件
     */
    void uploadLog(String uploadId, String block, String[] bizType, boolean force, boolean realtime, long endtime, long starttime, TransferListener callback, boolean addUps, Map<String, String> extras);
}
