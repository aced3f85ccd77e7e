/*
 * Abstracts one cancellable network request: a factory builds a call from a request, an optional
 * Dns and optional headers, and execute returns the response while reporting progress.
 */
package xmg.mobilebase.common.factory.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import okhttp3.Dns;

public interface NetworkCall<Response> {

    interface NetworkCallFactory<Request, Response> {
        @NonNull
        NetworkCall<Response> create(@NonNull Request request, @Nullable final Dns dns, @Nullable Map<String, String> headerMap);
    }

    @NonNull
    Response execute(@Nullable ProgressListener progressListener);

    void cancel();
}
