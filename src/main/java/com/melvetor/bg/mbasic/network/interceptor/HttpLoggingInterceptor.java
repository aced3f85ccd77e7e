/*
 * An OkHttp interceptor that, unless the level is NONE, fills an HttpCallLog for each call and
 * writes readable lines to an HttpCallLogCallback. intercept logs the request line, and at HEADERS
 * or BODY calls logRequest; it then proceeds down the chain and times the call. On success it
 * builds the status line and calls logResponse at HEADERS or BODY, and calls buildMetrics when the
 * remote "logHttpLifecycle" flag is on. On both success and failure, the finished log goes to
 * NetworkApiReporter and the callback's onRequestStart on a ThreadUtil2 background task. If the
 * logging work after the response takes over a second, a custom report is sent.
 */
package com.melvetor.bg.mbasic.network.interceptor;

import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.netmonitor.HttpCallLog;
import app.netmonitor.HttpCallLogCallback;
import app.netmonitor.NetworkConfig;
import app.netmonitor.NetworkConfigManager;

import app.valtalio.NetworkApiReporter;

import app.network9.NetworkUtils;

import log.Logger;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

import okio.Buffer;
import okio.BufferedSource;

import app.thread.ThreadUtil2;

/**
 * 网络日志上报
 *
 */
public class HttpLoggingInterceptor implements Interceptor {

    /**
     * Default charset for bodies whose content type names no charset.
     */
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * Used when the constructor gets a null callback: its start and end hooks do nothing, and
     * onLog forwards each line to Logger.d under the tag "HttpLog".
     */
    private static HttpCallLogCallback NO_OP_LOGGER = new HttpCallLogCallback() {
        @Override
        public void onRequestStart(HttpCallLog callLog) {

        }

        @Override
        public void onRequestEnd(HttpCallLog callLog) {

        }

        @Override
        public void onLog(String message) {
            Logger.d("HttpLog", message);
        }
    };

    private final HttpCallLogCallback logger;
    /**
     * Volatile so a setLevel call from another thread is seen by intercept, which reads it once
     * into a local so that a single call uses one consistent level.
     */
    private volatile Level level = Level.NONE;
    /**
     * Supplies the filter passed to NetworkApiReporter and the degrade flag that forces response
     * body text to be kept.
     */
    private final NetworkConfig config;

    public HttpLoggingInterceptor(HttpCallLogCallback callLogCallback, NetworkConfig config) {
        logger = callLogCallback == null ? NO_OP_LOGGER : callLogCallback;
        this.config = config;
    }

    /**
     * 判断是否进行了Content-Encodeing，如果进行了则不进行任何输出
     */
    private boolean isContentEncoded(Headers headers) {
        // Any value other than "identity" (case-insensitive) counts as encoded: "gzip" gives true,
        // while a missing header or "IDENTITY" gives false.
        String contentEncodeing = headers.get("Content-Encoding");
        if (contentEncodeing != null && !contentEncodeing.equalsIgnoreCase("identity")) {
            return true;
        }

        return false;
    }

    /**
     * Only the top-level type is checked, so "application/json" and "text/html" pass, and so does
     * "application/octet-stream"; that is why request bodies must also pass isPrintable.
     */
    static boolean isTextual(MediaType mediaType) {
        return mediaType != null
                && mediaType.type() != null
                && ("text".equalsIgnoreCase(mediaType.type()) || "application".equalsIgnoreCase(mediaType.type()));
    }

    /**
     * A heuristic that reads at most 16 code points from the first 64 bytes and rejects the body
     * at the first control character that is not whitespace; tab and newline pass, NUL fails. An
     * empty buffer returns true.
     */
    static boolean isPrintable(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            // copyTo leaves the source buffer unread, so the full body is still there for the
            // caller to read afterwards.
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

    /**
     * Content-Type and Content-Length are taken from the RequestBody rather than the headers.
     * contentLength is -1 when unknown, hence the greater-than-zero check.
     */
    private void logRequest(Request request, boolean logBody, final HttpCallLog callLog) throws IOException {
        RequestBody requestBody = request.body();
        if (requestBody != null) {
            if (requestBody.contentType() != null) {
                String contentTypeStr = requestBody.contentType().toString();
                logger.onLog("Content-Type: " + contentTypeStr);
                callLog.getRequest().setContentType(contentTypeStr);
            }
            long contentLength = requestBody.contentLength();
            if (contentLength > 0) {
                logger.onLog("Content-Length: " + contentLength);
                callLog.getRequest().setContentLength(contentLength);
            }
        }

        Headers headers = request.headers();
        int headerSize = headers.size();
        for (int i = 0; i < headerSize; i++) {
            String name = headers.name(i);
            // Skip headers from the request body as they are explicitly logged above.
            if ("Content-Type".equalsIgnoreCase(name) || "Content-Length".equalsIgnoreCase(name)) {
                continue;
            }
            String headerValue = headers.value(i);
            logger.onLog(name + ": " + headerValue);
            callLog.getRequest().addHeader(name, headerValue);
        }

        // The body is logged only at BODY level, only when a body exists, and only when it is not
        // content-encoded.
        if (!logBody || requestBody == null) {
            logger.onLog("--> END " + request.method());
        } else if (isContentEncoded(request.headers())) {
            logger.onLog("--> END " + request.method() + " (encoded body omitted)");
        } else {
            // The entire request body is serialized into memory here, so large uploads cost their
            // full size while logging.
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            Charset charset = UTF8_CHARSET;
            MediaType contentType = requestBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(UTF8_CHARSET);
            }
            logger.onLog("");
            long contentLength = requestBody.contentLength();
            // Text is kept only when both checks pass; otherwise just the size goes into the call
            // log.
            if (isPrintable(buffer) && isTextual(contentType)) {
                String bodyText = buffer.readString(charset);
                callLog.getRequest().setBody(bodyText);
                // This fallback counts chars, not bytes: "héllo" is 6 UTF-8 bytes but records as
                // 5.
                if (callLog.getRequest().getContentLength() <= 0 && bodyText != null) {
                    callLog.getRequest().setContentLength(bodyText.length());
                }
                logger.onLog(bodyText);
                // contentLength can be -1 for streaming bodies, giving "(-1-byte body)".
                logger.onLog("--> END " + request.method() + " (" + contentLength + "-byte body)");
            } else {
                logger.onLog("--> END " + request.method() + " (binary "
                        + contentLength + "-byte body omitted)");
                callLog.getRequest().setBody("binary body:" + contentLength + "-byte");
            }
        }
    }

    /**
     * Records timing and headers for the response and, at BODY level, captures its text without
     * consuming it, so the app can still read the body.
     */
    private void logResponse(boolean logBody, final HttpCallLog callLog, Response response) throws IOException {
        ResponseBody responseBody = response.body();
        callLog.getResponse().setSentRequestAtMillis(response.sentRequestAtMillis());
        callLog.getResponse().setReceivedResponseAtMillis(response.receivedResponseAtMillis());
        // Request headers are added again from response.request(), the request as it was passed
        // further down the chain, which can differ from chain.request() when later interceptors
        // changed it.
        if (response.request() != null && response.request().headers() != null) {
            Headers requestHeaders = response.request().headers();
            int headerSize = requestHeaders.size();
            for (int i = 0; i < headerSize; i++) {
                String name = requestHeaders.name(i);
                if ("Content-Type".equalsIgnoreCase(name) || "Content-Length".equalsIgnoreCase(name)) {
                    continue;
                }
                callLog.getRequest().addHeader(name, requestHeaders.value(i));
            }
        }

        Headers headers = response.headers();
        for (int i = 0, count = headers.size(); i < count; i++) {
            String name = headers.name(i);
            String value = headers.value(i);
            logger.onLog(name + ": " + value);
            callLog.getResponse().addHeader(name, value);
        }

        // HttpHeaders.hasBody is false for cases such as HEAD requests or 204 and 304 responses,
        // so those end with no body logged.
        if (!logBody || responseBody == null || !HttpHeaders.hasBody(response)) {
            logger.onLog("<-- END HTTP");
        } else if (isContentEncoded(response.headers())) {
            logger.onLog("<-- END HTTP (encoded body omitted)");
            callLog.getResponse().setBody("encoded body");
        } else {
            BufferedSource source = responseBody.source();
            // Asking for Long.MAX_VALUE bytes buffers the whole body in the source's own buffer
            // without consuming it. That is why the text is read from a clone below: the original
            // bytes stay for the caller.
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.buffer();
            Charset charset = UTF8_CHARSET;
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(UTF8_CHARSET);
                callLog.getResponse().setContentType(contentType.toString());
            }

            // Binary bodies return early, so no content length is recorded for them.
            if (!isPrintable(buffer)) {
                logger.onLog("");
                logger.onLog("<-- END HTTP (binary " + buffer.size() + "-byte body omitted)");
                callLog.getResponse().setBody("binary " + buffer.size() + "-byte");
                return;
            }

            // For an empty body, neither text nor length is stored in the call log.
            if (buffer.size() != 0) {
                // Text is kept when degrade mode is on, or otherwise only when the call log is not
                // marked to skip the body.
                if (config.isDegradeEnabled() || !callLog.getResponse().isSkipBody()) {
                    String bodyText = buffer.clone().readString(charset);
                    logger.onLog(bodyText);
                    callLog.getResponse().setBody(bodyText);
                }
                // This is the size in bytes of the buffered body as received, not the length of
                // the decoded string.
                callLog.getResponse().setContentLength(buffer.size());
            }

            logger.onLog("<-- END HTTP (" + buffer.size() + "-byte body)");
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Level level = this.level;

        Request request = chain.request();
        // At NONE nothing is recorded or reported, and the request passes straight through.
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        // This remote flag, defaulting to true, gates the lifecycle log lines and the cost
        // breakdown; it does not gate reporting.
        boolean flowEnabled = ModuleApi.get(RemoteConfigApi.class)
                .isFlowControl("logHttpLifecycle", true);

        String url = request.url().toString();
        if (flowEnabled) {
            Logger.i("TmsNetwork", "request start url=" + url);
        }

        // BODY implies headers, so HEADERS and BODY both log headers, while BASIC logs only the
        // request and status lines.
        boolean logBody = level == Level.BODY;
        boolean logHeaders = logBody || level == Level.HEADERS;

        final HttpCallLog callLog = new HttpCallLog(url);
        // Any failure while logging the request is caught, so the request is still sent.
        try {
            RequestBody requestBody = request.body();
            boolean hasRequestBody = requestBody != null;

            Connection connection = chain.connection();
            String requestStartMessage = "--> " + request.method() + ' ' + request.url() +
                    (connection != null ? " " + connection.protocol() : "");
            callLog.getRequest().setMethod(request.method());
            callLog.getRequest().setProtocol(connection != null ? " " + connection.protocol() : "");
            if (!logHeaders && hasRequestBody) {
                requestStartMessage += " (" + requestBody.contentLength() + "-byte body)";
                callLog.getRequest().setContentLength(requestBody.contentLength());
            }
            logger.onLog(requestStartMessage);
            if (logHeaders) {
                logRequest(request, logBody, callLog);
            }
        } catch (Throwable t) {
            Logger.e("HttpLoggingInterceptor", "logRequest", t);
        }

        // the Request message is sent.
        final long startNanos = System.nanoTime();
        // nanoTime measures elapsed time because it is monotonic; wall-clock millis give
        // timestamps comparable with the response's sent and received times.
        final long startMillis = System.currentTimeMillis();

        final Response response;
        try {
            response = chain.proceed(request);
        } catch (final Exception e) {
            // On failure, completing and reporting the log is moved to a background task, while
            // the exception is rethrown on the calling thread at once.
            ThreadUtil2.execute(new Runnable() {
                @Override
                public void run() {
                    long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
                    long receivedResponseAtMillis = System.currentTimeMillis();
                    callLog.setDuration(tookMs);
                    callLog.setError(e);
                    callLog.getResponse().setSentRequestAtMillis(startMillis);
                    callLog.getResponse().setReceivedResponseAtMillis(receivedResponseAtMillis);
                    logger.onLog("<-- HTTP FAILED: " + e);

                    try {
                        if (flowEnabled) {
                            // With a null response, buildMetrics fills only the request cost; the
                            // other parts stay -1.
                            buildMetrics(null, callLog, startMillis, receivedResponseAtMillis);
                            Logger.iFormat("TmsNetwork", "request end exception url=%s tookMs=%s",
                                    url, callLog.getDuration());

                        }
                        NetworkApiReporter.reportApi(callLog, config.getFilter());
                        logger.onRequestStart(callLog);
                    } catch (Throwable t) {
                        Logger.e("HttpLoggingInterceptor", "logException", t);
                    }
                }
            });
            // Unchecked exceptions from the chain are wrapped, so callers of intercept only ever
            // see an IOException.
            if (e instanceof IOException) {
                throw e;
            }
            throw new IOException(e);
        }
        final long receivedResponseAtMillis = System.currentTimeMillis();

        String metricMsg = "";
        // Errors while logging the response are caught, so the response is still returned.
        try {
            // the Response message is received.
            long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
            callLog.setDuration(tookMs);
            callLog.getResponse().setHttpCode(response.code());
            // The connect type is 3 when the response message equals "titan" ignoring case, else
            // 1.
            callLog.getResponse().setConnectType("titan".equalsIgnoreCase(response.message()) ? 3 : 1);

            String responseMsg = "<-- "
                    + response.code()
                    + (response.message().isEmpty() ? "" : ' ' + response.message())
                    + ' '
                    + response.request().url()
                    + " (" + tookMs + "ms" + (!logHeaders ? ",  body" : "") + ')';
            logger.onLog(responseMsg);

            if (logHeaders) {
                logResponse(logBody, callLog, response);
            }

            if (flowEnabled) {
                metricMsg = buildMetrics(response, callLog, startMillis, receivedResponseAtMillis);
            }
        } catch (Throwable t) {
            // On OutOfMemoryError, for example after buffering a huge body, the callback's
            // onRequestEnd still gets the partly filled log.
            if (t instanceof OutOfMemoryError) {
                try {
                    logger.onRequestEnd(callLog);
                } catch (Throwable p) {
                    Logger.e("HttpLoggingInterceptor", "logJsonError", t);
                }
            }
            Logger.e("HttpLoggingInterceptor", "logResponse", t);
        }
        final String finalMetricMsg = metricMsg;
        final HttpCallLog finalLog = callLog;
        // Reporting runs off the calling thread, so it does not count toward logCost; it starts
        // after all fields above are set.
        ThreadUtil2.execute(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                try {
                    NetworkApiReporter.reportApi(finalLog, config.getFilter());
                    logger.onRequestStart(finalLog);
                } catch (Throwable t) {
                    Logger.e("HttpLoggingInterceptor", "logApi", t);
                }
                long cost = System.currentTimeMillis() - start;
                logger.onLog("HttpLoggingInterceptor logApiCost " + cost);
            }
        });

        // This measures only the time spent on the calling thread between receiving the response
        // and reaching this line, which is mostly logging work.
        long logCost = System.currentTimeMillis() - receivedResponseAtMillis;
        if (flowEnabled) {
            Logger.iFormat("TmsNetwork", "request end success url=%s code=%s, tookMs=%s respLength=%s costDetail=%s" +
                            " logCost=%s",
                    url,
                    callLog.getResponse().getHttpCode(),
                    callLog.getDuration(),
                    callLog.getResponse().getContentLength(),
                    finalMetricMsg,
                    logCost);
        }
        // Logging that takes longer than one second is reported with the URL and the measured
        // cost.
        if (logCost > 1000) {
            Map<String, String> tagMap = new HashMap<>();
            Map<String, Long> valueMap = new HashMap<>();
            tagMap.put("report_type", "log_cost_much");
            tagMap.put("url", request.url().toString());
            valueMap.put("log_cost", logCost);
            ModuleApi.get(ReportApi.class).reportCustom(87L, null, tagMap, null, valueMap);
        }

        logger.onLog("HttpLoggingInterceptor cost " + logCost);
        return response;
    }

    /**
     * 根据标记为等级
     */
    public HttpLoggingInterceptor setLevel(Level level) {
        // Null is rejected in favour of Level.NONE; the method returns this so calls can be
        // chained.
        if (level == null) {
            throw new NullPointerException("level == null. Use Level.NONE instead.");
        }
        this.level = level;
        return this;
    }

    /**
     * Splits the total time into parts. Example: start 1000, complete 1300, sent 1020, received
     * 1250, server cost 150 gives request cost 150, send-to-receive 230, network transfer 20,
     * round trip 230-150=80 and body receive 50. When the server cost parses as 0, the round trip
     * stays -1.
     */
    private String buildMetrics(@Nullable Response response,
                                HttpCallLog httpCallLog,
                                long startMs, long completeMs) {
        long originTime = System.nanoTime();
        long serverCost = NetworkUtils.parseServerCost(response, 0);
        //总请求耗时 - 服务器时间
        long requestCost = completeMs - startMs - serverCost;
        long requestSend = -1, netTransCost = -1;
        long respDataRecvCost = -1;
        long roundTripNetCost = -1;
        if (response != null) {
            requestSend = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
            netTransCost = response.sentRequestAtMillis() - startMs;
            respDataRecvCost = completeMs - response.receivedResponseAtMillis();
        }
        if (requestSend > 0 && serverCost > 0) {
            roundTripNetCost = requestSend - serverCost;
        }

        HttpCallLog.CostDetail cost = new HttpCallLog.CostDetail(requestCost, serverCost, netTransCost, roundTripNetCost,
                respDataRecvCost);
        httpCallLog.setCostDetail(cost);
        String costMsg = cost.toString();

        // The singleton's degrade flag is read here, not the config passed to the constructor.
        if (NetworkConfigManager.getInstance().isDegradeEnabled()) {
            Logger.d("TmsNetwork", "metricCost cost=" + (System.nanoTime() - originTime));
        }
        return costMsg;
    }

    /**
     * intercept compares levels only by equality, never by ordinal.
     */
    public enum Level {
        /**
         * No logs.
         */
        NONE,
        /**
         * Logs request and response lines.
         * <p>
         * <p>Example:
         * <pre>{@code
         * --> POST / http/1.1 (3-byte body)
         * <p>
         * <-- 200 OK (22ms, 6-byte body)
         * }</pre>
         */
        BASIC,
        /**
         * Logs request and response lines and their respective headers.
         * <p>
         * <p>Example:
         * <pre>{@code
         * --> POST / http/1.1
         * Host: example.com
         * Content-Type: plain/text
         * Content-Length: 3
         * --> END POST
         * <p>
         * <-- 200 OK (22ms)
         * Content-Type: plain/text
         * Content-Length: 6
         * <-- END HTTP
         * }</pre>
         */
        HEADERS,
        /**
         * Logs request and response lines and their respective headers and bodies (if present).
         * <p>
         * <p>Example:
         * <pre>{@code
         * --> POST / http/1.1
         * Host: example.com
         * Content-Type: plain/text
         * Content-Length: 3
         * <p>
         * Hi?
         * --> END POST
         * <p>
         * <-- 200 OK (22ms)
         * Content-Type: plain/text
         * Content-Length: 6
         * <p>
         * Hello!
         * <-- END HTTP
         * }</pre>
         */
        BODY
    }

}
