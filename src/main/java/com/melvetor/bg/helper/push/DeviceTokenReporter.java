package com.melvetor.bg.helper.push;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.melvetor.bg.app.provider.BaseProvider;
import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.push.PushAccountProvider;
import com.melvetor.bg.push.model.req.DeviceTokenReportReq;
import com.melvetor.bg.push.model.resp.DeviceTokenReportResp;

import java.io.IOException;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;

/**
 * The account the push tokens belong to, and the report of the tokens to the app's server.
 */
public class DeviceTokenReporter extends BaseProvider implements PushAccountProvider {
    static final String REPORT_PATH = "/bg/volador/api/device/report/dapp";

    @Override
    public String getUserId() {
        return getUid();
    }

    /**
     * Posts req as JSON; the answer carries the HTTP code it came with.
     */
    @Nullable
    @Override
    public DeviceTokenReportResp reportDeviceToken(DeviceTokenReportReq req) throws IOException {
        QuickHttpResult<DeviceTokenReportResp> result = QuickCall
                .newBuilderWithDefaults(DomainManager.getInstance().getBaseUrl() + REPORT_PATH)
                .setJsonBody(new Gson().toJson(req))
                .build()
                .execute(DeviceTokenReportResp.class);
        DeviceTokenReportResp resp = result.getBody();
        if (resp != null) {
            resp.setHttpCode(result.getCode());
        }
        return resp;
    }
}
