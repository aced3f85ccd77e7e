package com.melvetor.bg.pay;

/**
 * The WeChat-pay service that PayApi.wxPay hands out.
 */
public interface WxPayService {
}
