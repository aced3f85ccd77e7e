/*
 * Registers, through AutoService, a PayApi that keeps the PayInfoProvider given to init and builds
 * a WxPayService from it. A null provider is logged and ignored, which leaves any earlier provider
 * in place.
 */
package com.melvetor.bg.pay.wxpay;

import com.melvetor.bg.api.pay.PayApi;
import com.melvetor.bg.mbasic.logger.Log;
import com.google.auto.service.AutoService;

import app.adapter.DataSourceAdapter;
import com.melvetor.bg.pay.PayInfoProvider;
import com.melvetor.bg.pay.WxPayService;

@AutoService(PayApi.class)
public class PayApiImpl implements PayApi {
    private static final String TAG = "PayApiImpl";
    private PayInfoProvider payInfoProvider;

    @Override
    public void init(PayInfoProvider payInfoProvider) {
        if (payInfoProvider == null) {
            Log.info(TAG, "payInfoProvider is null");
            return;
        }
        this.payInfoProvider = payInfoProvider;
    }

    @Override
    public PayInfoProvider getPayInfoProvider() {
        return this.payInfoProvider;
    }

    @Override
    public WxPayService wxPay() {
        // A new adapter is built on every call, and it gets a null provider until init succeeds.
        return new DataSourceAdapter(payInfoProvider);
    }
}
