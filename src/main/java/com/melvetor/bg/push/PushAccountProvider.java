/*
 * Contract the push module uses to read the signed-in user's ids and to send a device-token report
 * through a business-specific endpoint.
 */
package com.melvetor.bg.push;

import androidx.annotation.Nullable;

import com.melvetor.bg.push.model.req.DeviceTokenReportReq;
import com.melvetor.bg.push.model.resp.DeviceTokenReportResp;

import java.io.IOException;

public interface PushAccountProvider {
    /**
     * 获取用户id
     */
    String getUserId();

    /**
     * A blank value makes PushTokenHelper skip reporting, and the value is sent as the request
     * pid.
     */
    String getBgIdCompat();

    /**
     * 根据不同业务的上报接口实现上报功能
     */
    @Nullable
    DeviceTokenReportResp reportDeviceToken(DeviceTokenReportReq req) throws IOException;

}
