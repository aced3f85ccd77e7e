package com.melvetor.bg.mbasic.secure;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Entries from getCommonParams are merged last into each request map, overriding keys with the
 * same name.
 */
public interface DeviceInfoProvider {
    int getEnvType();
    String getUuid();
    String getBgIdLegacy();
    String getUid();
    String getName();
    String getVersionName();

    /**
     * 安全信息SDK 获取extra参数的附加出入
     */
    Map<String, String> getExtraParams();

    /**
     * 安全信息SDK公共参数
     */
    @NonNull
    Map<String, String> getCommonParams();
}
