/*
 * The result object sent back to Flutter, serialized by Gson under the SerializedName keys.
 */
package com.melvetor.bg.flutterplugin.network.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Keep
public class FlutterBaseHttpResp implements Serializable{
    @SerializedName("isSuccess")
    public boolean isSuccess;
    /**
     * Starts as an empty string rather than null.
     */
    @SerializedName("data")
    public String data = "";
    @SerializedName("errorCode")
    public String errorCode;
    @SerializedName("errorMsg")
    public String errorMsg;
    @SerializedName("httpCode")
    public int httpCode;

    /**
     * Marks the result as failed and stores the error, leaving data and httpCode unchanged.
     */
    public void handleError(String errorCode, String errorMsg) {
        isSuccess = false;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
