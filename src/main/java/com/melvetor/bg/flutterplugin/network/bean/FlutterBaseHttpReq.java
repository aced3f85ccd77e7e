/*
 * Describes one HTTP request coming from Flutter. Gson fills it field by field through the
 * SerializedName keys, and @Keep stops code shrinking from removing or renaming the class. Fields
 * are package-private and read through getters; only forceCellular can be changed after parsing.
 */
package com.melvetor.bg.flutterplugin.network.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

@Keep
public class FlutterBaseHttpReq implements Serializable {
    /**
     * Lower-case constants for the method field.
     */
    public static final String METHOD_POST = "post";
    public static final String METHOD_GET = "get";

    @SerializedName("url")
    String url;
    @SerializedName("method")
    String method;
    @SerializedName("headers")
    Map<String, Object> headers;
    @SerializedName("data")
    String data;
    @SerializedName("httpConfig")
    Map<String, Object> httpConfig;
    /**
     * Both primitive booleans default to false when the JSON leaves out the key.
     */
    @SerializedName("isFinalUrl")
    boolean isFinalUrl;
    @SerializedName("forceCellular")
    boolean forceCellular;

    public String getData() {
        return data;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public Map<String, Object> getHttpConfig() {
        return httpConfig;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFinalUrl() {
        return isFinalUrl;
    }

    public boolean isForceCellular() {
        return forceCellular;
    }

    public void setForceCellular(boolean forceCellular) {
        this.forceCellular = forceCellular;
    }
}
