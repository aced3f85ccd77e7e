/*
 * Adapts the plugin's OkHttpClient to the HttpExecutor interface used by CdnClient. Each fetch
 * builds a GET request for the URL, turns the option params into headers and runs it synchronously
 * on the calling thread. The latest call and body are kept in fields so cancel and cleanup act on
 * the request in flight. A later fetch on the same instance overwrites them.
 */
package com.melvetor.bg.flutterplugin.network;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.jalvovia.CdnOptions;
import net.jalvovia.HttpExecutor;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.Nullable;

import xmg.mobilebase.http.exception.UnexpectedCodeException;

class OkHttpFetcher implements HttpExecutor {
    final FlutterNetworkPlugin plugin;
    /**
     * Replaced by each fetch; cancel affects only the most recent one.
     */
    private Call call;
    private ResponseBody responseBody;
    private InputStream inputStream;

    @Override
    public void cleanup() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException ignored) {
        }
        if (responseBody != null) {
            responseBody.close();
        }
    }

    @Override
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    @androidx.annotation.Nullable
    @Override
    public byte[] fetchBytes(@NonNull String url, @androidx.annotation.Nullable CdnOptions options) throws IOException, UnexpectedCodeException {
        Request.Builder newRequest = new Request.Builder().url(url);
        addHeaders(newRequest, options);
        final Request request = newRequest.build();
        call = plugin.httpClient.newCall(request);
        Response response = call.execute();
        if (response != null) {
            responseBody = response.body();
            int statusCode = response.code();
            if (statusCode >= 400) {
                throw new UnexpectedCodeException(statusCode, response.message());
            }
        }
        if (responseBody != null){
            return responseBody.bytes();
        }
        return null;
    }

    @androidx.annotation.Nullable
    @Override
    public Response execute(@NonNull String url, @androidx.annotation.Nullable CdnOptions options) throws IOException {
        Request.Builder newRequest = new Request.Builder().url(url);
        addHeaders(newRequest, options);
        final Request request = newRequest.build();
        call = plugin.httpClient.newCall(request);
        Response response = call.execute();
        return response;
    }

    /**
     * Every option param with a non-null key and value becomes a request header; null options add
     * nothing.
     */
    private void addHeaders(Request.Builder newRequest, @Nullable CdnOptions options) {
        if (options == null) return;
        if (options.getParams() != null && options.getParams().size() > 0) {
            for (Map.Entry<String, String> entry : options.getParams().entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key != null && value != null) {
                    newRequest.addHeader(key, value);
                }
            }
        }
    }

    OkHttpFetcher(FlutterNetworkPlugin plugin) {
        this.plugin = plugin;
    }
}
