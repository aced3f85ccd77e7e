/*
 * Serializable response to the device-token report, holding a success flag, an error code and
 * message, an untyped result and an HTTP status. Gson fills errorCode and errorMsg from either
 * camelCase or snake_case keys.
 */
package com.melvetor.bg.push.model.resp;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Keep
public class DeviceTokenReportResp implements Serializable {

    /**
     * result has no getter or setter and can only be seen through toString.
     */
    private Object result;

    private boolean success;
    @SerializedName(value = "errorCode", alternate = {"error_code"})
    private int errorCode;
    @SerializedName(value = "errorMsg", alternate = {"error_msg"})
    private String errorMsg;

    /**
     * httpCode has no alternate key and is not printed by toString.
     */
    private int httpCode;

    @Override
    public String toString() {
        return "DeviceTokenReportResp{" +
                "result=" + result +
                ", success=" + success +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    public int getHttpCode() {
        return this.httpCode;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
