/*
 * Sends eligible OkHttp requests over the Titan long link instead of the normal chain, and falls
 * back to chain.proceed when Titan fails, times out, returns a non-success status, returns no body
 * or answers with a 302 that has a Location. intercept checks eligibility with shouldUseLongLink.
 * sendViaTitan then copies cookies, headers and the body into a TitanApiRequest and starts it
 * asynchronously with a TitanWaitCallback. That callback fills a ResultHolder on Titan's thread
 * and counts down a latch, while awaitResult blocks the calling thread. Responses are tagged with
 * titan_type, titan_error_code and titan_cost headers, which the static getters read back.
 */
package app.net.interceptor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import app.netmonitor.NetworkConfigManager;
import app.netmonitor.AppInfoProvider;

import app.valtalio.CmtUtils;
import app.valtalio.NetworkApiReporter;

import app.network6.OkHttpClientProvider;

import log.Logger;

import app.netfilter.TitanResponseRecorder;
import app.netfilter.UrlChecker;

import okhttp3.Cookie;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import xmg.mobilebase.arch.http.api.Options;
import xmg.mobilebase.basiccomponent.titan.Titan;
import xmg.mobilebase.basiccomponent.titan.api.TitanApiCall;
import xmg.mobilebase.basiccomponent.titan.api.TitanApiCallBack;
import xmg.mobilebase.basiccomponent.titan.api.TitanApiErrorCode;
import xmg.mobilebase.basiccomponent.titan.api.TitanApiRequest;
import xmg.mobilebase.basiccomponent.titan.api.TitanApiResponse;
import xmg.mobilebase.basiccomponent.titan.api.exception.TitanApiException;
import xmg.mobilebase.basiccomponent.titan.util.TitanUtil;

public class LongLinkInterceptor implements Interceptor {
    /**
     * Only its policy is read; a policy of 1 keeps every request off the long link.
     */
    private final Options options;
    public LongLinkInterceptor(Options options) {
        this.options = options;
    }

    /**
     * Returns the request with a Cookie header built from the cookies the origin client's jar
     * holds for this URL, replacing any Cookie header already set, so the Titan call carries those
     * cookies; with no stored cookies the request is returned unchanged.
     */
    private Request addCookies(Request request) {
        List<Cookie> cookieList = OkHttpClientProvider.originClientSupplier.get().cookieJar().loadForRequest(request.url());
        if (cookieList.isEmpty()) {
            return request;
        }

        String value = buildCookieHeader(cookieList);

        return request.newBuilder().header("Cookie", value).build();

    }
    /**
     * Joins cookies as name=value pairs separated by "; ", e.g. a=1 and b=2 give "a=1; b=2";
     * cookie attributes are not written.
     */
    private String buildCookieHeader(List<Cookie> cookies) {
        StringBuilder cookieHeader = new StringBuilder();
        for (int i = 0, size = cookies.size(); i < size; i++) {
            if (i > 0) {
                cookieHeader.append("; ");
            }
            Cookie cookie = cookies.get(i);
            cookieHeader.append(cookie.name()).append('=').append(cookie.value());
        }
        return cookieHeader.toString();
    }

    /**
     * Status code written to titan_error_code; -8 means no response was built, as after onFailure,
     * which never sets one.
     */
    private int getResultCode(ResultHolder result) {
        if (result != null && result.response != null) {
            return result.response.code();
        }
        return -8;
    }

    /**
     * True only when the listener exists and is in debug mode, Titan is connected, the host is in
     * getBlockedHosts but not in getDomainList, the policy isn't 1, and UrlChecker does not block
     * the URL for "titan". A null listener or any failed check keeps the normal chain. Host
     * matching is exact via equals.
     */
    private boolean shouldUseLongLink(Request request) {
        AppInfoProvider config = NetworkConfigManager.getInstance().getListener();
        if (config != null) {
            if (config.isDebug()) {
               if (!Titan.isConnected()) {
                    return false;
                }
                String[] gblackList = config.getBlockedHosts();
                String[] ggrayList = config.getDomainList();

                String host = request.url().host();

                // Starts false, so a host in neither list stays on the normal chain.
                boolean useLongLink = false;
                for (String black : gblackList) {
                    if (black.equals(host)) {
                        useLongLink = true;
                        break;
                    }
                }
                // hosts in the second list never use the long link
                for (String gray : ggrayList) {
                    if (gray.equals(host)) {
                        useLongLink = false;
                        break;
                    }
                }

                if (!useLongLink) {
                    return false;
                }

                if (this.options.getPolicy() == 1) {
                    return false;
                }

                String url = request.url().toString();

                if (UrlChecker.isBlocked(url, "", "titan")) {
                    return false;
                }
                return true;
            }
        }

        return false;
    }

    @SuppressWarnings("ConstantConditions")
    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        if (!shouldUseLongLink(request)) {
            return chain.proceed(request);
        }

        // Multipart bodies stay on the normal chain, since sendViaTitan flattens the body into one
        // UTF-8 string.
        if (request.body() instanceof MultipartBody) {
            return chain.proceed(request);
        }

        Logger.print("LongLinkInterceptor", chain.request().url().toString());
        // costTime covers sending and waiting for the Titan call only, not any fallback request.
        long startTime = System.currentTimeMillis();
        ResultHolder result = sendViaTitan(request).awaitResult();
        long costTime = System.currentTimeMillis() - startTime;
        if (result == null) {
            return chain.proceed(request);
        } else if (result.retry) {
            return addTitanHeaders(chain.proceed(request), "titan_retry", getResultCode(result), costTime);
        } else if (result.response == null || result.response.body() == null) {
            return addTitanHeaders(chain.proceed(request), "titan_return_null", getResultCode(result), costTime);
        } else {
            // A 302 with a non-empty Location is followed by a new request to that URL over the
            // chain, keeping the original tag; a 302 without Location is returned as it came from
            // Titan.
            if (result.response.code() == TitanApiErrorCode.TITAN_HTTP_STATUS_CODE_302.getValue()
            ) {
                String redirectUrl = result.response.header("Location");
                if (!TextUtils.isEmpty(redirectUrl)) {
                    Logger.infoFormat("LongLinkInterceptor", "longlink redirect, url:%s location:%s", request.url(), redirectUrl);
                    return addTitanHeaders(chain.proceed(request.newBuilder().url(redirectUrl).tag(request.tag()).build()),
                            "titan_302", getResultCode(result), costTime);
                }
            }

            // Here the Titan response is the result and the rest of the chain is never called; it
            // carries titan_type titan_success plus titan_cost.
            return addCostHeader(result.response, costTime);
        }
    }

    /**
     * Starts the Titan call asynchronously and returns its callback, on which the caller must call
     * awaitResult to get the outcome.
     */
    private TitanWaitCallback sendViaTitan(Request req) throws IOException {
        Logger.info("LongLinkInterceptor", "start send titan");
        Request request = addCookies(req);
        TitanWaitCallback titanCb = new TitanWaitCallback(request);
        String body = "";
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            body = buffer.readUtf8();
        }
        TitanApiRequest.Builder builder = TitanApiRequest.with();
        Map<String, List<String>> cisp_headers = request.headers().toMultimap();

        MediaType contentType = null;
        if (request.body() != null) {
            contentType = request.body().contentType();
        }

        // OkHttp keeps the body's media type on the body rather than among the request headers, so
        // it is copied into the header map when not already there.
        if (contentType != null && !cisp_headers.containsKey("Content-Type")) {
            List<String> contentTypes = new ArrayList<>();
            contentTypes.add(contentType.toString());
            cisp_headers.put("Content-Type", contentTypes);
        }

        builder.url(request.url().toString()).headers(cisp_headers);
        // Only GET is sent as a GET; every other method becomes a POST with the body string, which
        // is empty when there is no body.
        if ("get".equalsIgnoreCase(request.method())) {
            builder.get();
        } else {
            builder.post(body);
        }

        Titan.startApi(builder.build(), titanCb);
        return titanCb;
    }

    /**
     * Adds titan_cost in milliseconds; addHeader appends rather than replaces. A null response
     * passes through.
     */
    private Response addCostHeader(Response response, long costTime) {
        if (response != null) {
            Response.Builder responseBuilder = response.newBuilder();
            responseBuilder.addHeader("titan_cost", "" + costTime);
            return responseBuilder.build();
        }
        return response;
    }


    /**
     * Tags a fallback response with the reason, the Titan code and the Titan time; the fallback's
     * own status code is left unchanged.
     */
    private Response addTitanHeaders(Response response, String type, int errCode, long costTime) {
        if (response != null) {
            Response.Builder responseBuilder = response.newBuilder();
            responseBuilder.addHeader("titan_type", type);
            responseBuilder.addHeader("titan_error_code", "" + errCode);
            responseBuilder.addHeader("titan_cost", "" + costTime);
            return responseBuilder.build();
        }
        return response;
    }


    /**
     * Written on the Titan callback thread and read by the waiting thread after the latch opens;
     * each callback writes before countDown, which makes the writes visible to awaitResult.
     * errCode stays -1 when onFailure gets a non-Titan exception.
     */
    private static final class ResultHolder {
        Response response;
        boolean retry;
        int errCode = -1;
    }

    /**
     * One instance per request; its latch of one is released by onResponse or onFailure, whichever
     * Titan calls.
     */
    static class TitanWaitCallback implements TitanApiCallBack {
        /**
         * Titan bodies are always labelled as JSON, whatever the server sent.
         */
        static final MediaType jsonMediaType = MediaType.parse("application/json");
        final CountDownLatch latch;
        private final Request request;
        /**
         * Taken at construction, just before the call starts; used as the sent time and for cost.
         */
        final long startTime;
        private ResultHolder result;

        TitanWaitCallback(Request request) {
            this.latch = new CountDownLatch(1);
            this.result = new ResultHolder();
            this.request = request;
            startTime = System.currentTimeMillis();
        }

        /**
         * Runs only when a network config exists; request size is the body byte count, or 0
         * without a body. Goes to NetworkApiReporter when CmtUtils enables reporting, otherwise to
         * the listener's reportConnect.
         */
        private void reportMetrics(@NonNull TitanApiCall call, int errCode, long costTime) {
            if (NetworkConfigManager.getInstance().getConfig() != null) {
                long requestSize = 0;

                if (call.request() != null && call.request().getBodyBytes() != null) {
                    requestSize = call.request().getBodyBytes().length;
                }

                if (CmtUtils.isReportEnabled()) {
                    NetworkApiReporter.reportApiFailureAsync(call.request().getUrl(), call.request().getMethod(),
                        true, errCode, costTime, requestSize);
                } else {
                    NetworkConfigManager.getInstance().getListener().reportConnect(call.request().getMethod(), call.request().getUrl(), errCode, requestSize, costTime);
                }
            }
        }

        /**
         * Parses Set-Cookie headers against the request URL and stores them in the origin client's
         * jar, so addCookies and the normal chain see them on later requests.
         */
        private void saveCookies(@Nonnull Response response) {
            HttpUrl httpUrl = response.request().url();
            List<Cookie> cookieList = Cookie.parseAll(httpUrl, response.headers());
            if (cookieList.isEmpty()) {
                return;
            }

            OkHttpClientProvider.originClientSupplier.get().cookieJar().saveFromResponse(httpUrl, cookieList);
        }

        /**
         * Blocks until a callback counts down or 12 seconds pass; an interrupt becomes an
         * IOException.
         */
        ResultHolder awaitResult() throws IOException {
            try {
                // wait up to 12 seconds for the Titan callback
                boolean hasSignal = latch.await(12, TimeUnit.SECONDS);
                if (!hasSignal) {
                    // has timed out
                    result.errCode = TitanApiErrorCode.TITAN_API_TITAN_ANR_TIMEOUT.getValue();
                    // OkHttp's builder rejects negative codes, so the status is the absolute
                    // timeout code. There is no body, so intercept tags it titan_return_null and
                    // resends over the chain.
                    result.response = new Response.Builder().request(request)
                            .header("titan_type", "titan_timeout").message("titan")
                            .protocol(Protocol.HTTP_1_1).sentRequestAtMillis(startTime)
                            .receivedResponseAtMillis(System.currentTimeMillis())
                            .code(Math.abs(result.errCode)).request(request).build();
                }
                Logger.info("LongLinkInterceptor", "titan return of no time out:"+hasSignal);
                return result;
            } catch (InterruptedException e) {
                throw new IOException("interrupted", e);
            }
        }

        @Override
        public void onFailure(@NonNull TitanApiCall call, @NonNull Exception e) {
            // Stays "" when the call has no request; used for logging and to end tracking in
            // UrlChecker.
            String url = "";
            if (call.request() != null) {
                url = call.request().getUrl();
            }

            Logger.warnFormat("LongLinkInterceptor", "WaitableAdapter onFailure bizReport url:%s, e:%s ", url, e.getMessage());
            // Only a TitanApiException yields a code; other exceptions keep the current errCode.
            // No response is set, so intercept falls back with code -8.
            if (e instanceof TitanApiException) {
                TitanApiException titanApiException = (TitanApiException) e;
                result.errCode = TitanUtil.titanApiExceptionToErrorCode(titanApiException);
            } else {
                 Logger.errorFormat("LongLinkInterceptor", "invalid exception type, e:%s", e);
            }

            reportMetrics(call, result.errCode, System.currentTimeMillis() - startTime);
            latch.countDown();
            UrlChecker.onRequestEnd(url, "");
        }

        @Override
        public void onResponse(@NonNull TitanApiCall call, int errCode, @Nullable TitanApiResponse titanApiResponse) {
            Logger.info("LongLinkInterceptor", "on response,errCode " + errCode);
            Logger.debugFormat("LongLinkInterceptor", "onResponse bizReport errCode=%s titanApiResponse=%s",errCode, titanApiResponse);
            String url = "";
            if (call.request() != null) {
                url = call.request().getUrl();
            }

            long endTime = System.currentTimeMillis();
            result.errCode = errCode;
            // Success needs both the success code and a non-null response; a null response with
            // the success code takes the error branch.
            if (errCode == TitanApiErrorCode.TITAN_SUCCESS.getValue() && titanApiResponse != null) {
                // A non-successful HTTP status still builds a full response but marks it for
                // retry, so intercept discards it and uses the chain.
                if (!titanApiResponse.isSuccessful()) {
                    result.retry = true;
                }
                Response.Builder responseBuilder = new Response.Builder().request(request)
                        .message("titan").header("titan_type", "titan_success")
                        .protocol(Protocol.HTTP_1_1).sentRequestAtMillis(startTime)
                        .receivedResponseAtMillis(endTime).code(titanApiResponse.getCode())
                        .request(request);
                String bodyText = new String(titanApiResponse.getBodyBytes(), StandardCharsets.UTF_8);
                // An empty body leaves the response without one, which intercept treats as
                // titan_return_null.
                if (!TextUtils.isEmpty(bodyText)) {
                    responseBuilder.body(ResponseBody.create(jsonMediaType, bodyText));
                }
                HashMap<String, ArrayList<String>> cispHeaders = titanApiResponse.getHeaders();

                if (cispHeaders != null) {
                    // Flattens the multi-valued map into alternating names and values, e.g.
                    // {Set-Cookie: [a=1, b=2]} becomes Set-Cookie, a=1, Set-Cookie, b=2, the form
                    // Headers.of takes.
                    List<String> headerList = new ArrayList<>();
                    for (Map.Entry<String, ArrayList<String>> entry : cispHeaders.entrySet()) {
                        for (String value : entry.getValue()) {
                            headerList.add(entry.getKey());
                            headerList.add(value);
                        }
                    }

                    Headers headers = Headers.of(headerList.toArray(new String[headerList.size()]));
                    // headers() replaces every header set so far, so titan_type is set again
                    // afterwards.
                    responseBuilder.headers(headers);
                    responseBuilder.header("titan_type", "titan_success");

                    // Only logs; the Location is followed in intercept.
                    if (titanApiResponse.getCode() == 302) {
                        String location = headers.get("Location");
                        Logger.infoFormat("LongLinkInterceptor", "status code 302, url:%s location:%s", request.url(), location);
                    }
                }
                result.response = responseBuilder.build();
                // The response's request is the one with cookies added, whose URL scopes the saved
                // cookies.
                saveCookies(result.response);
            } else {
                // Every error code except -50803 is reported.
                if (errCode != -50803) {
                    reportMetrics(call, errCode, endTime - startTime);
                }
                // OkHttp rejects negative status codes, so e.g. -3 becomes status 3.
                if (errCode < 0) {
                    Logger.warnFormat("LongLinkInterceptor", "errCode:%d below zero, abs it", errCode);
                    errCode = Math.abs(errCode);
                }
                Response.Builder responseBuilder = new Response.Builder().request(request)
                        .message("titan")
                        .protocol(Protocol.HTTP_1_1).sentRequestAtMillis(startTime)
                        .receivedResponseAtMillis(endTime).code(errCode)
                        .request(request);
                // Every error path is marked for retry over the normal chain.
                result.retry = true;
                result.response = responseBuilder.build();
            }

            // Released before recording and ending URL tracking, so the waiting thread may resume
            // while those still run.
            latch.countDown();
            TitanResponseRecorder.record(titanApiResponse);

            UrlChecker.onRequestEnd(url, "");
        }
    }

    /**
     * Each of these getters returns "" for a null response and null when the header is absent.
     */
    public static String getTypeHeader(Response response) {
        return response != null?response.header("titan_type"):"";
    }

    public static String getErrorCodeHeader(Response response) {
        return response != null?response.header("titan_error_code"):"";
    }

    public static String getCostHeader(Response response) {
        return response != null?response.header("titan_cost"):"";
    }
}
