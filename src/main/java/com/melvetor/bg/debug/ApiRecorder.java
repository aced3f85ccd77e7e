package com.melvetor.bg.debug;

import android.net.Uri;
import android.text.TextUtils;

import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.debug.request.ApiInfo;
import com.melvetor.bg.mbasic.logger.Log;
import com.google.auto.service.AutoService;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

import app.net.interceptor.LongLinkInterceptor;

@AutoService(ApiRecorderApi.class)
public class ApiRecorder implements ApiRecorderApi {

    private static final String TAG = "ApiRecorder";
    private static final int MAX_SIZE = 200;
    private static final String[] NO_REPORT_HOSTS = {
            "report-a.example",
            "report-b.example"};

    private List<ApiInfo> apiInfoList = new CopyOnWriteArrayList<>();

    @Override
    public List<ApiInfo> getApiInfoList() {
        sortApiList();
        return apiInfoList;
    }

    @Override
    public void recordApi(Response apiResponse, String responseBody, boolean isReportAll) {
        try {
            // The host filter applies only when isReportAll is set. Otherwise every response is
            // recorded.
            Request request = apiResponse.request();
            if (isReportAll) {
                if (ignoreUrl(request.url().toString())) {
                    return;
                }
            }

            ApiInfo apiInfo = new ApiInfo();
            apiInfo.setPath(request.url().encodedPath());
            // Type 1 marks responses whose type header reads "titan_success"; all others are 0.
            apiInfo.setType(TextUtils.equals(LongLinkInterceptor.getTypeHeader(apiResponse), "titan_success") ? 1 : 0);
            apiInfo.setMethod(request.method());
            apiInfo.setStartTime(apiResponse.sentRequestAtMillis());
            // Elapsed time between send and receive, e.g. sent at 1000 and received at 1250 gives
            // 250 ms.
            apiInfo.setDuration(apiResponse.receivedResponseAtMillis() - apiResponse.sentRequestAtMillis());
            apiInfo.setHost(request.url().host());

            if (request.body() != null) {
                // Multipart bodies are not buffered; only a placeholder is stored.
                if (request.body() instanceof MultipartBody) {
                    apiInfo.setRequest("upload file");
                } else {
                    Buffer requestBuffer = new Buffer();
                    try {
                        request.body().writeTo(requestBuffer);
                        apiInfo.setRequest(requestBuffer.readUtf8());
                    } catch (IOException e) {
                        Log.debug(TAG, e.getMessage());
                    }
                }
            }
            // A GET with no recorded body shows its query string instead.
            if ("get".equalsIgnoreCase(request.method()) && TextUtils.isEmpty(apiInfo.getRequest())) {
                apiInfo.setRequest(request.url().query());
            }
            if (!TextUtils.isEmpty(responseBody)) {
                apiInfo.setResponse(responseBody);
            } else {
                // Keeps the status code visible when the body is empty, e.g. 404 gives empty
                // body,{"httpCode":404}.
                apiInfo.setResponse("empty body,{\"httpCode\":" + apiResponse.code() + "}");
            }
            apiInfo.setCode(apiResponse.code());
            apiInfo.setRequestHeaderString(request.headers().toString());
            apiInfo.setResponseHeaderString(apiResponse.headers().toString());
            Log.debug(TAG, "recordApi apiInfo=" + apiInfo);
            recordApiInner(apiInfo);
        } catch (Throwable t) {
            Log.errorWithThrowable(TAG, "recordApi: ", t);
        }
    }

    @Deprecated
    public void reportApi(String url, int type, long time, long duration, String method, String request, String response, int code, String requestHeaders, String responseHeaders) {
        if (ignoreUrl(url)) {
            return;
        }
        Log.debug(TAG, "addSuccessApi, url = %s, type = %s, time = %s, duration = %s, method = %s, request = %s, response = %s, code = %s, requestHeaders = %s, responseHeaders = %s", url, type, time, duration, method, request, response, code, requestHeaders, responseHeaders);
        Uri requestUri = Uri.parse(url);
        String host_schema = requestUri.getScheme() + "://" + requestUri.getAuthority();
        ApiInfo apiInfo = new ApiInfo();
        String apiPath = requestUri.getPath();
        if (StringUtil.isNotEmpty(requestUri.getQuery())) {
            apiPath = requestUri.getPath() + "?" + requestUri.getQuery();
        }
        apiInfo.setPath(apiPath);
        apiInfo.setType(type);
        apiInfo.setStartTime(time);
        apiInfo.setDuration(duration);
        apiInfo.setHost(host_schema);
        apiInfo.setMethod(method);
        apiInfo.setRequest(request);
        apiInfo.setResponse(response);
        apiInfo.setCode(code);
        apiInfo.setRequestHeaderString(requestHeaders);
        apiInfo.setResponseHeaderString(responseHeaders);
        recordApiInner(apiInfo);
    }

    @Override
    public void recordApi(ApiInfo apiInfo, boolean isReportAll) {
        // Type 2 entries skip the host filter. Note that only the host, not a full URL, is checked
        // here.
        if (apiInfo.getType() != 2 && isReportAll && ignoreUrl(apiInfo.getHost())) {
            return;
        }
        Log.debug(TAG, "recordApi wrapped apiInfo=" + apiInfo);
        recordApiInner(apiInfo);
    }

    @Override
    public void clearApi() {
        apiInfoList.clear();
    }

    // Skips empty URLs, the excluded hosts and anything that is neither a .com nor a .net address
    private boolean ignoreUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        for (String host : NO_REPORT_HOSTS) {
            if (url.contains(host)) {
                return true;
            }
        }
        return !url.contains(".com") && !url.contains(".net");
    }

    private void recordApiInner(ApiInfo apiInfo) {
        apiInfoList.add(apiInfo);
        // Trimming runs only after the list grows past MAX_SIZE.
        if (apiInfoList.size() > MAX_SIZE) {
            removeRedundantApi();
        }
    }

    private synchronized void removeRedundantApi() {
        sortApiList();
        int removeNum = 0;
        // The CopyOnWriteArrayList iterates over a snapshot, so removing during the loop does not
        // throw. Entries after the first 201 in sorted order are removed.
        for (ApiInfo apiInfo : apiInfoList) {
            if (removeNum > MAX_SIZE) {
                apiInfoList.remove(apiInfo);
            }
            removeNum++;
        }
    }

    private void sortApiList() {
        // Arrays.sort on Object[] needs ApiInfo to be Comparable, so the order comes from
        // ApiInfo's compareTo.
        Object[] apiInfoArray = apiInfoList.toArray();
        Arrays.sort(apiInfoArray);
        for (int i = 0; i < apiInfoArray.length; i++) {
            apiInfoList.set(i, (ApiInfo) apiInfoArray[i]);
        }
    }
}
