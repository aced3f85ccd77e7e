/*
 * Wraps a CDN-backed request behind the HttpConnection and HttpResponse interfaces, so one object
 * is both the request and its result. Callers add headers with setHeader, which collects them in
 * requestParams, then call execute, which hands the url and requestParams to a CdnClient task and
 * keeps the OkHttp Response it fetches. The response accessors read that stored Response. release
 * closes it and tears down the task, after which the accessors behave as they did before execute.
 */
package app.cdn2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import http.HttpConnection;
import http.HttpConnection.HttpResponse;
import httpstatus.HttpStatusUtil;

import net.jalvovia.CdnOptions;

import okhttp3.Response;
import okhttp3.ResponseBody;

import xmg.mobilebase.cdn.CdnClient;
import xmg.mobilebase.cdn.DataFetchTask;

/**
 * http连接，该类主要封装两个事件:
 * 1. url连接       {@link #execute()}
 * 2. 请求结果获取  {@link #getInputStream()} and {@link #getResponseHeaders()}
 */
public class CdnConnection implements HttpResponse, HttpConnection {
    /**
     * Request headers gathered by setHeader before execute; getHeaders reads them back from here,
     * not from the response.
     */
    private final CdnOptions requestParams = new CdnOptions();
    private final CdnClient cdnClient;
    private final String url;
    private Response response;
    /**
     * Task created on each execute, kept so release can clean it up and cancel it.
     */
    private DataFetchTask cdnResponse;
    public CdnConnection(@NonNull CdnClient client, @NonNull String url) {
        this.cdnClient = client;
        this.url = url;
    }

    @Nullable
    @Override
    public String getUrl() {
        if (null == response){
            return null;
        }
        // A final URL is reported only when a successful response followed a redirect: a 302 then
        // a 200 yields the 200's request URL, while a direct 200, a failed response or no execute
        // yields null.
        Response priorResponse = response.priorResponse();
        if (priorResponse != null && response.isSuccessful() && HttpStatusUtil.isRedirect(priorResponse.code())){
            return response.request().url().toString();
        }
        return null;
    }

    @NonNull
    @Override
    public InputStream getInputStream() throws IOException {
        // Accessors that need a response throw IOException until execute has stored one, and again
        // after release.
        if (null == response){
            throw new IOException("Please invoke execute first!");
        }
        final ResponseBody body = response.body();
        if (null == body) {
            throw new IOException("no body found on response!");
        }
        return body.byteStream();
    }

    @NonNull
    @Override
    public Map<String, List<String>> getHeaders() {
        Map<String, List<String>> result = new HashMap<>();
        // The source map's keys are unique, so each list built here ends up holding one value.
        for (Map.Entry<String, String> entry:requestParams.getParams().entrySet()){
            List<String> values = result.get(entry.getKey());
            if (values == null) {
                values = new ArrayList<>();
                values.add(entry.getValue());
                result.put(entry.getKey(), values);
            } else {
                values.add(entry.getValue());
            }
        }
        return result;
    }

    @Override
    public int getResponseCode() throws IOException {
        if (null == response){
            throw new IOException("Please invoke execute first!");
        }
        return response.code();
    }


    @NonNull
    @Override
    public HttpResponse execute() throws IOException {
        // Any failure, checked or runtime, from creating the task or fetching is rewrapped as
        // IOException. If only the fetch fails, cdnResponse is updated but response keeps its
        // previous value.
        try {
            cdnResponse = cdnClient.createTask(url, requestParams);
            response = cdnResponse.fetchResponse();
        } catch (Exception e) {
            throw new IOException(e);
        }
        return this;
    }

    @Override
    public void release() {
        // The response is closed first to free its body stream before the task is cleaned up and
        // cancelled. Nulling both fields makes a second release do nothing.
        if (null != response) {
            response.close();
        }
        response = null;
        if (cdnResponse != null) {
            cdnResponse.cleanup();
            cdnResponse.cancel();
        }
        cdnResponse = null;
    }

    @Override
    public @Nullable Map<String, List<String>> getResponseHeaders() {
        // toMultimap keeps repeated response headers as separate list entries, while
        // getHeaderField returns a single value.
        return response == null ? null : response.headers().toMultimap();
    }

    @Override
    public void setHeader(@NonNull String name, @NonNull String value) {
        requestParams.addParam(name, value);
    }

    @Nullable
    @Override
    public String getHeaderField(@NonNull String name) {
        return response == null ? null : response.header(name);
    }

    @Override
    public boolean containsHeader(@NonNull String name) {
        requestParams.addHeader("method", name);
        return true;
    }
}
