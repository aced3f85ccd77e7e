package app.net.interceptor;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Map;

import app.netmonitor.NetworkConfigManager;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the app's common headers (NetworkConfigManager) to every request. A header the request
 * already carries is kept; null names or values are skipped.
 */
public class HeaderInterceptor implements Interceptor {

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        Map<String, String> commonHeaders = NetworkConfigManager.getInstance().getCommonHeaders();
        if (commonHeaders == null || commonHeaders.isEmpty()) {
            return chain.proceed(request);
        }
        Request.Builder builder = request.newBuilder();
        for (Map.Entry<String, String> entry : commonHeaders.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null && request.header(entry.getKey()) == null) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        return chain.proceed(builder.build());
    }
}
