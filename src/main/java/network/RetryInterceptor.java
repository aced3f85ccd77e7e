package network;

import androidx.annotation.NonNull;

import java.io.IOException;

import log.Logger;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import xmg.mobilebase.arch.http.api.Options;

/**
 * Sends a request again after an I/O failure, as many times as its Options retry count says (none
 * by default); the last failure is thrown.
 */
public class RetryInterceptor implements Interceptor {

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        Options options = request.tag(Options.class);
        int retries = options != null ? options.getRetryCnt() : 0;
        for (int attempt = 0; ; attempt++) {
            try {
                return chain.proceed(request);
            } catch (IOException e) {
                if (attempt >= retries || chain.call().isCanceled()) {
                    throw e;
                }
                Logger.w("RetryInterceptor", "retry %d of %s after %s", attempt + 1, request.url(), e.toString());
            }
        }
    }
}
