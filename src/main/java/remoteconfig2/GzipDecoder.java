/*
 * Decompresses gzip data, either from a byte array passed in directly or from an okhttp response
 * whose Content-Encoding is gzip. The interceptor rebuilds such responses with the inflated body
 * and the original content type, and returns other responses untouched.
 */
package remoteconfig2;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.io2.IoUtils;

public class GzipDecoder implements Interceptor {
    /**
     * Null input gives null. Data that is not gzip, or is truncated, surfaces as an IOException
     * from GZIPInputStream.
     */
    public static byte[] gunzip(byte[] orig) throws IOException {
        GZIPInputStream zis = null;
        if (orig == null) return null;
        try {
            zis = new GZIPInputStream(new ByteArrayInputStream(orig));
            return ConfigUtils.readStream(zis);
        } finally {
            IoUtils.closeQuietly(zis);
        }
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        // The header match ignores case. bytes() reads and closes the original body, so the
        // rebuilt response must carry the new one.
        if ("gzip".equalsIgnoreCase(response.header("Content-Encoding")) && response.body() != null) {
            Response.Builder builder = response.newBuilder();
            builder.body(ResponseBody.create(response.body().contentType(), gunzip(response.body().bytes())));
            return builder.build();
        }

        return response;
    }

}
