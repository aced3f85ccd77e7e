/*
 * Creates preconfigured QuickCall builders for the network handler. Each copies the given headers
 * into a fresh map, treating null as empty, and enables caching before setting its own body and
 * compression options.
 */
package app.network2;

import androidx.annotation.RestrictTo;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import xmg.mobilebase.arch.quickcall.QuickCall;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RequestBuilder {
    public static QuickCall.Builder createGetRequest(String url, String body, Map<String, String> headers) {
        Map<String, String> reqHeader = new HashMap<>();
        if (headers != null) {
            reqHeader.putAll(headers);
        }
        // Passes the body string through setFormBody rather than a RequestBody, and turns gzip on.
        return QuickCall.newBuilder(url)
                .setCacheEnabled(true)
                .setHeaders(reqHeader)
                .setFormBody(body)
                .setGzip(true);
    }

    public static QuickCall.Builder createPostRequest(String url, String body, Map<String, String> headers) {
        Map<String, String> reqHeader = new HashMap<>();
        if (headers != null) {
            reqHeader.putAll(headers);
        }
        RequestBody requestBody = RequestBody.create(QuickCall.formMediaType, body);
        QuickCall.Builder builder = QuickCall.newBuilder(url)
                .setCacheEnabled(true)
                .setHeaders(reqHeader)
                .setBody(requestBody)
                .setGzip(false);
        // The "t-len" header carries the encoded body length. If contentLength throws, the trace
        // is printed and the builder is returned without that header.
        try {
            builder.addHeader("t-len", String.valueOf(requestBody.contentLength()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder;
    }
}
