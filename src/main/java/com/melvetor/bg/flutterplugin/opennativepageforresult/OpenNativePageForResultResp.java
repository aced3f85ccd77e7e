package com.melvetor.bg.flutterplugin.opennativepageforresult;

import com.google.gson.Gson;

/**
 * What a native page opened for a result answers to Flutter, as JSON: code 0 with data on success,
 * else the error code (1 canceled, 2 exception, 3 bad request, 99 no result) and its message.
 */
public class OpenNativePageForResultResp {
    private int code;
    private String errorMsg;
    private Object data;

    private OpenNativePageForResultResp(int code, String errorMsg, Object data) {
        this.code = code;
        this.errorMsg = errorMsg;
        this.data = data;
    }

    public static OpenNativePageForResultResp success(Object data) {
        return new OpenNativePageForResultResp(0, "", data);
    }

    public static OpenNativePageForResultResp error(String errorMsg, int code) {
        return new OpenNativePageForResultResp(code, errorMsg, null);
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Object getData() {
        return data;
    }

    /**
     * The JSON string sent to Flutter.
     */
    public String result() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return result();
    }
}
