/*
 * Adapts QuickCall to the HttpExecutor interface, sending a URL with optional CdnOptions params as
 * a synchronous request and returning the raw OkHttp Response.
 */
package xmg.mobilebase.arch.config.base.logic;

import java.io.IOException;

import okhttp3.Response;

import net.jalvovia.CdnOptions;
import net.jalvovia.HttpExecutor;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;

/**
 * HttpExecutor backed by QuickCall. Only execute performs a request, while fetchBytes always
 * returns an empty array.
 */
public class QuickCallFetcher implements HttpExecutor {
    @Override
    public void cancel() {

    }

    @Override
    public void cleanup() {

    }

    @Override
    public byte[] fetchBytes(String url, CdnOptions options) {
        return new byte[0];
    }

    @Override
    public Response execute(String url, CdnOptions options) throws IOException {
        QuickHttpResult<Response> quickResult = null;
        // Only a non-empty params map is sent as a JSON body; null options, null params or an
        // empty map give a plain request without a body.
        if (options != null && options.getParams() != null && options.getParams().size() > 0) {
            quickResult = QuickCall.newBuilder(url)
                    .setJsonMapBody(options.getParams())
                    .build()
                    .execute(Response.class);
        } else {
            quickResult = QuickCall.newBuilder(url)
                    .build()
                    .execute(Response.class);

        }

        // A null QuickCall result becomes a null Response rather than an exception, so callers
        // must check for null.
        if (quickResult == null) {
            return null;
        }

        return quickResult.getRawResponse();
    }
}
