package com.melvetor.bg.api.pay;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

import com.melvetor.bg.pay.PayInfoProvider;
import com.melvetor.bg.pay.WxPayService;

/**
 * wxPay exposes a separate service next to the provider set through init.
 */
@Api(isSingleton = true)
public interface PayApi {
    void init(PayInfoProvider payInfoProvider);

    PayInfoProvider getPayInfoProvider();

    WxPayService wxPay();
}
