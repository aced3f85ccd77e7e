package com.melvetor.bg.mbasic.common.network;

/**
 * The common frame of the app's API answers: success, or an error code and message.
 */
public class CommonNetworkResp {
    public boolean success;
    public Integer errorCode;
    public String errorMsg;

    public boolean isSuccess() {
        return success;
    }
}
