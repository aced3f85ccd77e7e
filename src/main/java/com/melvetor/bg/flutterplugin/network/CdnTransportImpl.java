/*
 * Fetches CDN resources through the plugin's OkHttp client, either handing back the whole Response
 * or reading the body into a byte array. Both paths build a request from the URL plus the option
 * headers and keep the resulting Call in a shared field, so cancel() reaches whichever request ran
 * last. body() also keeps the ResponseBody, which cleanup() closes afterward.
 */
package com.melvetor.bg.flutterplugin.network;

import androidx.annotation.NonNull;

import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.mbasic.logger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import xmg.mobilebase.http.exception.UnexpectedCodeException;

import org.jetbrains.annotations.Nullable;

import debugflag.DebugFlags;

import cdntransport.CdnTransport;
import cdntransport.CdnRequestOptions;

import imageauth.CdnResponseUtil;

class CdnTransportImpl implements CdnTransport {

    private InputStream stream;
    private ResponseBody body;
    private Call call;
    final FlutterNetworkPlugin plugin;

    CdnTransportImpl(final FlutterNetworkPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Adds nothing when options is null or its header map is null or empty, and skips any entry
     * whose key or value is null.
     */
    private void addHeaders(Request.Builder builder, @Nullable CdnRequestOptions options) {
        if (options != null) {
            if (options.getHeaders() != null && options.getHeaders().size() > 0) {
                for (Map.Entry<String, String> entry : options.getHeaders().entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key != null && value != null) {
                        builder.addHeader(key, value);
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public Response call(@NonNull String s, @Nullable CdnRequestOptions options) {
        Request.Builder builder = new Request.Builder().url(s);
        addHeaders(builder, options);
        Request request = builder.build();
        // Overwrites the previous Call, so a later cancel() only affects the most recent request.
        call = plugin.client.newCall(request);
        Response response;
        try {
            response = call.execute();
        } catch (IOException e) {
            // Network failures are logged and reported as a null return instead of being thrown.
            Log.d("FlutterNetworkPlugin", "CdnTransportClient call exception url=%s, error=%s", s, e.getMessage());
            return null;
        }
        // Only in debug builds, a failed response with an empty status message gets a copy
        // carrying the text from CdnResponseUtil; if that text is also empty, the original
        // response is returned.
        if (DebugFlags.isDebug() && response != null && !response.isSuccessful() && StringUtil.isEmpty(response.message())) {
            String errorMsg = CdnResponseUtil.getErrorMessage(response);
            Log.d("FlutterNetworkPlugin", "CdnTransportClient download fetchResponse exception url=%s, errorMsg=%s", s, errorMsg);
            if (StringUtil.isNotEmpty(errorMsg)) {
                return response.newBuilder().message(errorMsg).build();
            }
        }
        return response;
    }

    @Nullable
    @Override
    public byte[] body(@NonNull String s, @Nullable CdnRequestOptions options) throws UnexpectedCodeException {
        Request.Builder builder = new Request.Builder().url(s);
        addHeaders(builder, options);
        Request request = builder.build();
        call = plugin.client.newCall(request);
        Response response = call.execute();
        if (response != null) {
            // Stored before the status check, so even an error response's body stays reachable for
            // cleanup() to close.
            body = response.body();
            int code = response.code();
            // For example, 404 or 500 throws with the extracted error text, while 200 or 304 falls
            // through to reading the body.
            if (code >= 400) {
                throw new UnexpectedCodeException(code, CdnResponseUtil.getErrorMessage(response));
            }
        }
        if (body != null) {
            // Reads the entire body into memory.
            return body.bytes();
        } else {
            return null;
        }
    }

    /**
     *
     * 取消网络请求
     */
    @Override
    public void cancel() {
        if (call != null) {
            call.cancel();
        }

    }

    /**
     *
     * 内存数据清理
     * 主要关闭网络请求产生的 ResponseBody , 关闭字节数据流
     */
    @Override
    public void cleanup() {
        // A failure closing the stream is ignored so the body below is still closed.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }
        if (body != null) {
            body.close();
        }
    }
}
