/*
 * Records one API call, with its path, timing, host, method, bodies, status code, headers and cost
 * details, as a Serializable value with getters and setters. Header maps can be turned into text;
 * each header getter builds its text on first use and caches it. Sorting a list of these puts the
 * latest start time first.
 */
package com.melvetor.bg.debug.request;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Map;

/**
 * 保存API请求信息和数据
 */
public class ApiInfo implements Comparable<ApiInfo>, Serializable {
    private String path;

    private int type;

    private long startTime;
    private long duration;
    private String host;
    private String method;
    private String request;
    private String response;
    private int code;
    private Map<String, String> requestHeaders;
    private Map<String, String> responseHeaders;

    /**
     * Cached header text. It is filled either by the matching getter from its map or directly by a
     * setter. Once it is non-empty, the getter returns it as is, even if the map is replaced
     * later.
     */
    private String requestHeaderString;
    private String responseHeaderString;

    private long netCost;
    private long netTransCost;
    private String costDetailString;

    public ApiInfo() {
    }

    /**
     * Rebuilds the text only when the cache is null or empty and a map exists. Each entry becomes
     * "key: value" plus a newline, so {A=1, B=2} gives "A: 1\nB: 2\n", in the map's own iteration
     * order. An empty map yields "", which counts as empty, so it is rebuilt on every call. With
     * no map and no set text, the result is null.
     */
    public String getRequestHeaderString() {
        if (TextUtils.isEmpty(requestHeaderString) && requestHeaders != null) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
            requestHeaderString = sb.toString();
        }
        return requestHeaderString;
    }

    /**
     * Works like getRequestHeaderString but reads the response header map and its own cache.
     */
    public String getResponseHeaderString() {
        if (TextUtils.isEmpty(responseHeaderString) && responseHeaders != null) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
                sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
            responseHeaderString = sb.toString();
        }
        return responseHeaderString;
    }

    /**
     * getRequestHeaderString is called before requestHeaderString is read, so the cache is already
     * filled when printed and the same text appears twice. Response headers and cost fields are
     * not included.
     */
    @Override
    public String toString() {
        return "ApiInfo{" +
                "path='" + path + '\'' +
                ", type=" + type +
                ", time=" + startTime +
                ", duration=" + duration +
                ", host='" + host + '\'' +
                ", method='" + method + '\'' +
                ", request='" + request + '\'' +
                ", response='" + response + '\'' +
                ", code=" + code +
                ", requestHeaders=" + getRequestHeaderString() +
                ", requestHeaderString='" + requestHeaderString + '\'' +
                '}';
    }

    /**
     * The argument's start time is compared against this one's, which reverses the natural order.
     * For example, this=100 and o=200 gives compare(200, 100) = 1, so this sorts after o and later
     * calls come first.
     */
    @Override
    public int compareTo(@NonNull ApiInfo o) {
        return Long.compare(o.startTime, getStartTime());
    }

    public int getCode() {
        return code;
    }

    public String getCostDetailString() {
        return costDetailString;
    }

    public long getDuration() {
        return duration;
    }

    public String getHost() {
        return host;
    }

    public String getMethod() {
        return method;
    }

    public long getNetCost() {
        return netCost;
    }

    public long getNetTransCost() {
        return netTransCost;
    }

    public String getPath() {
        return path;
    }

    public String getRequest() {
        return request;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public String getResponse() {
        return response;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getType() {
        return type;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setCostDetailString(String costDetailString) {
        this.costDetailString = costDetailString;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setNetCost(long netCost) {
        this.netCost = netCost;
    }

    public void setNetTransCost(long netTransCost) {
        this.netTransCost = netTransCost;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public void setRequestHeaderString(String requestHeaderString) {
        this.requestHeaderString = requestHeaderString;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    /**
     * Unlike the other setters, this one returns the instance, so calls can be chained.
     */
    public ApiInfo setResponseHeaderString(String responseHeaderString) {
        this.responseHeaderString = responseHeaderString;
        return this;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setType(int type) {
        this.type = type;
    }
}
