package com.melvetor.bg.helper.upload;

import com.google.gson.annotations.SerializedName;

/**
 * The upload signature, or the error that kept the server from giving one.
 */
public class GetUploadSignResp {
    @SerializedName("signature")
    private String signature;
    @SerializedName("error_code")
    private int errorCode;
    @SerializedName("error_msg")
    private String errorMsg;

    public String getSignature() {
        return signature;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
