package net.jalvovia;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import okhttp3.Response;

import xmg.mobilebase.http.exception.UnexpectedCodeException;

/**
 * Performs CDN downloads. Both fetch methods may return null, and options may be null to use the
 * executor's defaults.
 */
public interface HttpExecutor {
    /**
     * Fetches raw bytes from the given URL with optional configuration.
     *
     * @param url Target resource URL
     * @param options Configuration options (nullable)
     * @return Downloaded bytes or null
     */
    @Nullable
    byte[] fetchBytes(@NonNull String url, @Nullable CdnOptions options) throws IOException, UnexpectedCodeException;

    /**
     * Executes the request and returns the response.
     *
     * @param url Target resource URL
     * @param options Configuration options (nullable)
     * @return Response or null
     */
    @Nullable
    Response execute(@NonNull String url, @Nullable CdnOptions options) throws IOException;

    /**
     * Cleanup resources held by executor.
     */
    void cleanup();

    /**
     * Cancels ongoing requests.
     */
    void cancel();

}
