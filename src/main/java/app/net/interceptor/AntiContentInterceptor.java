/*
 * Adds an Anti-Content header to each request whose host is on the config manager's whitelist,
 * computed by the secure API from the current server time. Other hosts, and calls made while no
 * secure API is registered, pass through unchanged.
 */
package app.net.interceptor;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.secure.SecureApi;

import java.io.IOException;

import app.netmonitor.NetworkConfigManager;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AntiContentInterceptor implements Interceptor {


    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {

        Request.Builder builder = chain.request().newBuilder();
        if (NetworkConfigManager.getInstance().isHostInWhiteList(chain.request().url().host())) {
            SecureApi secureApi = ModuleApi.getApi(SecureApi.class);
            if (secureApi != null) {

                // header() replaces any Anti-Content value already on the request rather than
                // adding a second one.
                builder.header("Anti-Content", secureApi.getAntiContent(NetworkConfigManager.getInstance().getServerTime()));
            }
        }
        return chain.proceed(builder.build());
    }
}
