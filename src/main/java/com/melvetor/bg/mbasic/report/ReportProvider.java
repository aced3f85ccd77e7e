package com.melvetor.bg.mbasic.report;

import java.util.Map;

/**
 * 与外界隔离的必要依赖接口
 */
public interface ReportProvider {

    /**
     * 应用名称
     */
    String getAppName();

    /**
     * 渠道
     */
    String getChannel();

    /**
     * 是否为调试模式
     */
    boolean isDebuggable();

    /**
     * 业务方
     */
    String getBizSide();

    /**
     * ID，用作pid
     */
    String getBgIdCompat();

    /**
     * uid
     */
    String getUid();

    /**
     * 内部编号
     */
    long getInternalNo();

    /**
     * 是否在前台
     */
    String isForeground();

    /**
     * 服务端ip
     */
    String getServerIp();

    /**
     * dns-ip
     */
    String getDnsIp();

    /**
     * 版本号
     */
    String getVersionName();

    /**
     * 版本号(整型)
     */
    int getVersionCode2();

    /**
     * 环境信息
     */
    String getEnvironment();

    /**
     * 设备档次
     */
    String getDeviceLevel();

    /**
     * 子类型
     */
    String getSubType();

    /**
     * 是否低端机
     */
    boolean isLowEndDevice();

    /**
     * 是否wap
     */
    String getWapState();

    /**
     * 服务端时间戳
     */
    long getServerTime();

    /**
     * session ID
     */
    long getSessionId();

    /**
     * 添加额外字段
     *
     * @param extraMap 额外
     */
    Map<String, String> appendExtras(Map<String, String> extraMap);

    /**
     * 添加可复用的上报参数
     *
     * @param tagsMap   String 类型
     * @param extraMap  String 类型
     * @param floatMap  float 类型
     * @param longMap   long类型
     */
    void appendCommonTags(Map<String, String> tagsMap,
                          Map<String, String> extraMap,
                          Map<String, Float> floatMap,
                          Map<String, Long> longMap);

    /**
     * 是否启用某功能
     *
     * @param abTestKey 某功能的ab key
     */
    boolean isEnabledFor(String abTestKey);
}
