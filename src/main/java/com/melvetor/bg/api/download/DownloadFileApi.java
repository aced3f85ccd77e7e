package com.melvetor.bg.api.download;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

import download.DownloadCallback;

@Api(isSingleton = true)
public interface DownloadFileApi {
    /**
     * Returns nothing; the outcome reaches the caller only through callback.
     */
    void downloadFile(String url, String target, boolean retry, String type, DownloadCallback callback);
}
