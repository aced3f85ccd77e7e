/*
 * Runs a single blocking OkHttp request for a URL and its options. The options' "method" header
 * becomes the HTTP method, and every param becomes a request header. The call in progress is
 * remembered so that cancel, from another thread, can abort it.
 */
package app.cdn2;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Map;

import net.jalvovia.CdnOptions;
import net.jalvovia.HttpExecutor;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import xmg.mobilebase.iris.IrisLogger;

public class OkHttpConnector implements HttpExecutor {
    @NonNull private final OkHttpClient client;
    /**
     * Holds only the latest call; volatile so that cancel on another thread sees it.
     */
    private volatile Call currentCall;
    public OkHttpConnector(@NonNull OkHttpClient client) {
        this.client = client;
    }

    @Override
    public @Nullable Response execute(@NonNull String url, @Nullable CdnOptions requestParams) throws IOException {
        IrisLogger.info("Iris.CdnConnector", "newUrl:" + url);
        Request.Builder builder = new Request.Builder()
                .url(url);
        if (requestParams != null) {
            // A missing or empty method keeps OkHttp's default GET. Any method that is set is
            // given a null request body.
            String methodName = requestParams.getHeaders().get("method");
            if (!TextUtils.isEmpty(methodName)) {
                builder.method(methodName, null);
            }
            for (Map.Entry<String, String> header : requestParams.getParams().entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        currentCall = client.newCall(builder.build());
        // Blocks until the response headers arrive, and the caller is responsible for closing the
        // returned Response.
        return currentCall.execute();
    }

    @Override
    public void cleanup() {
        // noop
    }

    @Override
    public void cancel() {
        // Read once into a local so a concurrent execute cannot swap the field between the null
        // check and cancel.
        Call call = currentCall;
        if (call != null) {
            call.cancel();
        }
    }


    @Override
    public @Nullable byte[] fetchBytes(@NonNull String url, @Nullable CdnOptions cdnOptions) {
        return new byte[0];
    }
}
