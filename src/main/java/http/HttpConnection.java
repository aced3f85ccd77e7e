package http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request of the download engine: request headers and method are set first, execute()
 * sends it and answers the response; release() frees both.
 */
public interface HttpConnection {

    void setHeader(@NonNull String name, @NonNull String value);

    /** Sets the request method (GET, HEAD, ...); true when it is taken. */
    boolean containsHeader(@NonNull String method);

    /** The request headers set so far. */
    @NonNull
    Map<String, List<String>> getHeaders();

    @NonNull
    HttpResponse execute() throws IOException;

    void release();

    /** The answer of an executed connection. */
    interface HttpResponse {

        int getResponseCode() throws IOException;

        @NonNull
        InputStream getInputStream() throws IOException;

        @Nullable
        Map<String, List<String>> getResponseHeaders();

        @Nullable
        String getHeaderField(@NonNull String name);

        /** The final URL when the request was redirected, else null. */
        @Nullable
        String getUrl();
    }

    /** Opens connections; type tells how (IrisConnectType: plain or through the CDN). */
    interface ConnectionFactory {

        @NonNull
        HttpConnection openConnection(@NonNull String url, int type);
    }
}
