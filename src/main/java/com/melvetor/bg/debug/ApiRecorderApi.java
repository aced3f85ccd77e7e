package com.melvetor.bg.debug;

import com.melvetor.bg.debug.request.ApiInfo;
import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

import java.util.List;

import okhttp3.Response;

@Api(isSingleton = true)
public interface ApiRecorderApi {
    /**
     * Returns the live list after sorting it in place, not a copy.
     */
    List<ApiInfo> getApiInfoList();

    /**
     * 记录接口信息
     */
    void recordApi(Response apiResponse, String responseBody, boolean isReportAll);


    /**
     * 记录接口信息
     */
    void recordApi(ApiInfo apiInfo, boolean isReportAll);

    /**
     * 清除接口信息
     */
    void clearApi();
}
