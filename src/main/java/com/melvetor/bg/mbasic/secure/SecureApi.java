package com.melvetor.bg.mbasic.secure;

import androidx.annotation.MainThread;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

/**
 * 安全信息SDK
 */
@Api(isSingleton = true)
public interface SecureApi {

    /**
     * 初始化
     */
    void init(DeviceInfoProvider provider);

    /**
     * 获取AntiContent
     */
    String getAntiContent(long timestamp);

    /**
     * 刷新bgid
     *
     * @param callback 包含了bgid数据的回调
     */
    @MainThread
    void refreshPddId(String scene, PddIdCallback callback);

    /**
     * 二次请求的5类型
     */
    @MainThread
    void requestExtra();

    /**
     * 二次请求的8类型
     *
     * @param sensorInfo 传感器数据
     */
    @MainThread
    void requestExtra8(String sensorInfo);
}
