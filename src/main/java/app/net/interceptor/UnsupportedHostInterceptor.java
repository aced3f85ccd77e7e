/*
 * Stops requests whose URL the URL checker reports as blocked for the "http" channel by throwing
 * an UnSupportRequestException before they go further down the chain. All other requests proceed
 * unchanged.
 */
package app.net.interceptor;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.network.model.UnSupportRequestException;

import java.io.IOException;

import app.netfilter.UrlChecker;

import okhttp3.Interceptor;
import okhttp3.Response;

public class UnsupportedHostInterceptor implements Interceptor {
    /**
     * Returns "" when the request or its URL is missing, so the blocked check still gets a
     * non-null string.
     */
    private String urlOf(@NonNull Chain chain) {
        if (chain.request() == null) {
            return "";
        }
        if (chain.request().url() == null) {
            return "";
        }
        String url = chain.request().url().toString();
        return url;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        if (UrlChecker.isBlocked(urlOf(chain), "", "http")) {
            throw new UnSupportRequestException("unsupported Host or vip");
        }
        return chain.proceed(chain.request());
    }
}
