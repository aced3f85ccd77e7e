package network;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Response;

import xmg.mobilebase.arch.http.api.Options;
import xmg.mobilebase.putils.NumberUtils;

/**
 * Gives the call the timeouts its Options extensions name ("connect_time_out", "read_time_out",
 * "write_time_out", in seconds); the client's own stay where none is given.
 */
public class NormalizeInterceptor implements Interceptor {

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Options options = chain.request().tag(Options.class);
        if (options == null) {
            return chain.proceed(chain.request());
        }
        Chain timed = chain;
        int connect = NumberUtils.parseInt(options.getExtension("connect_time_out"), 0);
        if (connect > 0) {
            timed = timed.withConnectTimeout(connect, TimeUnit.SECONDS);
        }
        int read = NumberUtils.parseInt(options.getExtension("read_time_out"), 0);
        if (read > 0) {
            timed = timed.withReadTimeout(read, TimeUnit.SECONDS);
        }
        int write = NumberUtils.parseInt(options.getExtension("write_time_out"), 0);
        if (write > 0) {
            timed = timed.withWriteTimeout(write, TimeUnit.SECONDS);
        }
        return timed.proceed(chain.request());
    }
}
