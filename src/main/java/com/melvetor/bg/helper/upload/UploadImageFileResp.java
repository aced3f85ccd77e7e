/*
 * Holds the server's JSON answer to an upload, mapped by Gson through the SerializedName keys.
 * Callers check hasUrl to tell success from failure, and read the error fields otherwise.
 */
package com.melvetor.bg.helper.upload;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Where an uploaded file can be fetched, or why the upload failed.
 */
public class UploadImageFileResp {
    @SerializedName("url")
    private String url;
    @SerializedName("error_code")
    private int errorCode;
    @SerializedName("error_msg")
    private String errorMsg;

    public String getUrl() {
        return url;
    }

    /**
     * Null and an empty string both count as no URL, since TextUtils.isEmpty is true for either.
     */
    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    @NonNull
    @Override
    public String toString() {
        return "UploadImageFileResp{url=" + url + ", errorCode=" + errorCode + ", errorMsg=" + errorMsg + "}";
    }
}
