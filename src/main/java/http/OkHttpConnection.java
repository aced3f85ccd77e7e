/*
 * One object acts as both the request and its response. Headers and method collect in fields, and
 * execute builds one OkHttp request from them and runs it synchronously. The response getters then
 * read the stored Response until release closes and clears it.
 */
package http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import httpstatus.HttpStatusUtil;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A download connection made with OkHttp.
 */
public class OkHttpConnection implements HttpConnection, HttpConnection.HttpResponse {

    private final OkHttpClient client;
    private final String url;
    /**
     * Keeps insertion order and holds several values per name; each value becomes its own header
     * line.
     */
    private final Map<String, List<String>> headers = new LinkedHashMap<>();
    private String method = "GET";
    private Call call;
    private Response response;

    public OkHttpConnection(@NonNull OkHttpClient client, @NonNull String url) {
        this.client = client;
        this.url = url;
    }

    @Override
    public void setHeader(@NonNull String name, @NonNull String value) {
        // Appends rather than replaces, so setting the same header twice sends both values.
        List<String> values = headers.get(name);
        if (values == null) {
            values = new ArrayList<>();
            headers.put(name, values);
        }
        values.add(value);
    }

    @Override
    public boolean containsHeader(@NonNull String method) {
        // Stores the request method used by execute and always returns true.
        this.method = method;
        return true;
    }

    @NonNull
    @Override
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    @NonNull
    @Override
    public HttpResponse execute() throws IOException {
        Request.Builder builder = new Request.Builder().url(url).method(method, null);
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            for (String value : entry.getValue()) {
                builder.addHeader(entry.getKey(), value);
            }
        }
        call = client.newCall(builder.build());
        // Blocks the calling thread until the response headers arrive; network failures come out
        // as IOException.
        response = call.execute();
        // Returns itself, so the response getters work on this same object.
        return this;
    }

    @Override
    public void release() {
        // Closing the response frees its body stream and connection; a second release finds null
        // and does nothing.
        if (response != null) {
            response.close();
        }
        response = null;
        call = null;
    }

    @Override
    public int getResponseCode() throws IOException {
        // Before execute or after release there is no response to read.
        if (response == null) {
            throw new IOException("Please invoke execute first!");
        }
        return response.code();
    }

    @NonNull
    @Override
    public InputStream getInputStream() throws IOException {
        if (response == null) {
            throw new IOException("Please invoke execute first!");
        }
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("no body found on response!");
        }
        return body.byteStream();
    }

    @Nullable
    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? null : response.headers().toMultimap();
    }

    @Nullable
    @Override
    public String getHeaderField(@NonNull String name) {
        return response == null ? null : response.header(name);
    }

    @Nullable
    @Override
    public String getUrl() {
        if (response == null) {
            return null;
        }
        Response prior = response.priorResponse();
        // priorResponse is set when OkHttp followed a redirect. A 302 answered by a final 200
        // yields the final URL, while a direct 200 or an unsuccessful final response yields null.
        if (prior != null && response.isSuccessful() && HttpStatusUtil.isRedirect(prior.code())) {
            return response.request().url().toString();
        }
        return null;
    }
}
