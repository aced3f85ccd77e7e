package com.melvetor.bg.mbasic.report;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

import java.util.Map;

/**
 * 上报api
 */
@Api(isSingleton = true)
public interface ReportApi {

    /**
     * 初始化
     *
     * @param provider 相关依赖提供者
     */
    void init(ReportProvider provider);

    /**
     * api上报
     *
     * @see xmg.mobilebase.core.track.api.pmm.params.ApiReportParams
     */
    void reportApi(String group, String eventWithMethod, int responseCode, int errorCode, String errorMsg, long stepConnectTime, long stepSendReqTime, long stepReceiveRespTime);

    /**
     * api 上报v2版
     *
     * @see xmg.mobilebase.core.track.api.pmm.params.ApiReportParams
     */
    void reportApiV2(String group, String eventWithMethod, int responseCode, int errorCode, String errorMsg, long stepConnectTime, long stepSendReqTime, long stepReceiveRespTime, Long mXdrProtocolType, Long mXdrType);


    /**
     * 自定义事件上报
     */
    void reportCustom(long customId, Map<String, String> tagsMap, Map<String, String> extrasMap, Map<String, Float> floatMap, Map<String, Long> longMap);

    /**
     * @see xmg.mobilebase.core.track.api.pmm.params.ErrorReportParams
     */
    void reportCustomError(int errorCode, int resultCode, String errorMsg, Map<String, String> tagsMap, Map<String, String> extrasMap, Map<String, Float> floatMap, Map<String, Long> longMap);


    /**
     * Yolo上报
     */
    void reportYoloEvent(Map<String, String> header);

    /**
     * 刷新ID
     */
    void refreshXmgId();

    /**
     * 新的数据上传
     */
    @Deprecated
    ReportBuilder newMarmot();
}
