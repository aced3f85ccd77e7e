/*
 * Downloads a remote resource as bytes or as an okhttp Response, and on failure picks a new URL
 * from the error code and tries again. The constructor resolves the starting URL, redirect URL,
 * host and retry limit once. Each fetch call runs one attempt through prepareAttempt, then
 * recurses into itself on a retryable error after updating currentUrl, so attempt counters, tried
 * hosts, error codes and the one-time flag persist across retries. Every outcome is reported to
 * the FetchSession created per task, and cancel may stop a later attempt from starting.
 */
package xmg.mobilebase.cdn;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.cdn.FetchResult;
import app.cdn.FetchSession;
import app.cdn.RequestReport;

import app.cdn3.ElapsedTimeUtil;
import app.cdn3.UrlUtils2;

import app.network3.NetworkFacade;

import cdn2.FetcherRecordManager;
import policy.UrlPolicy;

import errors.ExceptionUtil;

import net.jalvovia.CdnOptions;
import net.jalvovia.HttpExecutor;

import log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import xmg.mobilebase.http.exception.UnexpectedCodeException;

/**
 * cdn请求任务，失败时按错误码选择url重试。
 */
public class DataFetchTask {
    /**
     * Created before resolveOptimalUrl runs in the constructor, because that method reports its
     * choice through this session.
     */
    @NonNull
    private final FetchSession reporter;

    private final Context context;
    private final String businessType;

    private final HttpExecutor dataFetcher;
    @Nullable
    private CdnOptions requestOptions;

    /**
     * Host values of every attempt in order, handed to the downgrade resolver and to each
     * load-start report.
     */
    private final List<String> triedUrls;
    /**
     * currentUrl is the URL the next attempt uses and is rewritten by each retry branch;
     * redirectUrl is fixed at construction and is the target of the redirect branch.
     */
    private String currentUrl, redirectUrl;
    private @NonNull String host;
    /**
     * Created on the first failure and extended on every failure after that, so the downgrade
     * resolver sees the full error history of the task.
     */
    private List<Integer> errorCodes;
    private final int maxRetry;
    /**
     * Volatile because cancel can run on another thread than the worker thread doing the fetch.
     */
    private volatile boolean canceled = false;
    /**
     * cancelTime stays 0 unless cancel was called; both times are copied into every report.
     */
    private long firstRequestTime, cancelTime = 0;
    private int attemptCount = 0;
    /**
     * Allows at most one retry per task for the one-time code class; a second such failure ends
     * the task.
     */
    private boolean oneTimeUsed = false;

    public DataFetchTask(@NonNull CdnClient client,
            @Nullable HttpExecutor dataFetcher,
            @Nullable String originUrl,
            @Nullable CdnOptions requestOptions) {
        if(dataFetcher == null) {
            throw new IllegalArgumentException("dataFetcher must not be null!");
        }

        if(originUrl == null) {
            throw new IllegalArgumentException("Remote resource originUrl must not be null!");
        }

        String originHost = UrlUtils2.getHost(originUrl);
        this.dataFetcher = dataFetcher;
        this.context = client.getContext();
        this.businessType = client.getBusinessType();
        this.requestOptions = requestOptions;
        // The timeout is -1 when no options are given; see resolveTimeout.
        this.reporter = client.getReporter().create(resolveTimeout(requestOptions));
        this.currentUrl = resolveOptimalUrl(client, originUrl);
        // The limit is keyed on the host of the original URL, not of the resolved one.
        this.maxRetry = resolveRetryLimit(requestOptions, originHost);
        this.triedUrls = new ArrayList<>();
    }

    /**
     * Sets the flag so the next prepareAttempt throws, and also asks the executor to cancel the
     * request in flight.
     */
    public void cancel() {
        canceled = true;
        cancelTime = ElapsedTimeUtil.elapsedRealtimeNanos();
        dataFetcher.cancel();
    }

    /**
     * Called outside the try block of both fetch methods, so a cancellation IOException thrown
     * here skips all retry handling and reaches the caller directly.
     */
    private FetchState prepareAttempt(String remoteUrl) throws IOException {
        if (canceled) {
            throw new IOException("cdn Canceled");
        }

        FetchState state = new FetchState();
        state.startTime = ElapsedTimeUtil.elapsedRealtimeNanos();
        // Counts attempts across recursive retries; state.attempt is compared with maxRetry after
        // a failure.
        attemptCount++;
        if (attemptCount == 1) {
            firstRequestTime = state.startTime;
        }
        state.url = UrlUtils2.getHost(remoteUrl);
        state.attempt = attemptCount;
        triedUrls.add(state.url);
        boolean isIpHost = UrlPolicy.isIpHost(state.url);
        // For an IP host, adds a Host parameter carrying the resolved domain. This mutates the
        // shared options, so later attempts reuse the same object.
        if (isIpHost) {
            if (requestOptions == null) {
                requestOptions = new CdnOptions();
            }
            requestOptions.addParam("Host", host);
        }
        state.options = requestOptions;
        reporter.onLoadStart("sync", state.attempt, remoteUrl, state.url, triedUrls, isIpHost, host);
        return state;
    }

    @WorkerThread
    public byte[] fetchBytes() throws Exception {
        String url = currentUrl;
        // Reads currentUrl afresh on each call, which is how a retry branch passes the next URL to
        // the recursive call.
        FetchState state = prepareAttempt(url);

        byte[] respBytes = null;
        try {
            respBytes = dataFetcher.fetchBytes(url, state.options);
        } catch (Exception e) {
            state.error = ExceptionUtil.unwrap(e);
            state.code = ExceptionUtil.errorCodeOf(state.error);
            if (errorCodes == null) {
                errorCodes = new ArrayList<>();
            }
            errorCodes.add(state.code);

            // Checks run in order: disconnected, retry limit, ignored code, then the code-specific
            // branch. With maxRetry 3, failures on attempts 1 and 2 may retry and a failure on
            // attempt 3 always throws.
            if(!NetworkFacade.isConnected(context)) {
                state.error = new NetDisconnectedException(state.error);
                reporter.onDisconnected(buildReport("disconnected", url, state));
                throw state.error;
            }

            if (state.attempt >= maxRetry) {
                reporter.onLimitReached(buildReport("limit_times", url, state));
                throw state.error;
            }

            if (UrlPolicy.isIgnoredCode(state.code)) {
                reporter.onIgnoredFailure(buildReport("ignore", url, state));
                throw state.error;
            } else {
                // Only non-ignored failures are recorded against the host.
                FetcherRecordManager.onFetchFailed(state.url, state.code, state.error.toString());
            }

            if (UrlPolicy.isDowngradeCode(state.code)) {
                // Codes below 400 in the downgrade class retry without calling cleanup first.
                if (state.code >= 400) {
                    cleanup();
                }
                currentUrl = UrlPolicy.getFallbackResolver().buildDowngradeUrl(businessType, url, state.url, triedUrls, errorCodes, redirectUrl, host);
                reporter.onDowngradeRetry(buildRetryReport("downgrade", url, currentUrl, state));
                return fetchBytes();

            } else if (UrlPolicy.isSwitchHttpCode(state.code)) {
                currentUrl = UrlUtils2.httpsToHttp(url);
                reporter.onHttpReplaceRetry(buildRetryReport("switch_http", url, currentUrl, state));
                return fetchBytes();

            } else if (UrlPolicy.isOneTimeCode(state.code)) {
                if (oneTimeUsed) {
                    reporter.onOneTimeFailure(buildReport("one_time", url, state));
                    throw state.error;
                } else {
                    oneTimeUsed = true;
                    // Retries the same URL unchanged; only the flag differs on the next attempt.
                    reporter.onOneTimeRetry(buildRetryReport("one_time", url, currentUrl, state));
                    return fetchBytes();
                }

            } else if (UrlPolicy.isRemoveQueryCode(state.code)) {
                cleanup();
                currentUrl = UrlUtils2.stripQuery(url);
                reporter.onQueryRemovedRetry(buildRetryReport("remove_query", url, currentUrl, state));
                return fetchBytes();
            } else if (UrlPolicy.isRedirectCode(state.code)) {
                currentUrl = redirectUrl;
                reporter.onDomainRedirectRetry(buildRetryReport("redirect_domain", url, currentUrl, state));
                return fetchBytes();
            } else {
                reporter.onUnknownFailure(buildReport("unknown", url, state));
                throw state.error;
            }
        }

        // A null result is returned without a success report or success record.
        if (respBytes != null) {
            FetcherRecordManager.onFetchSucceeded(state.url);
            state.error = null;
            state.code = 200;
            reporter.onLoadSuccess(buildReport("success", url, state), respBytes.length);
        }
        return respBytes;
    }

    @WorkerThread
    public Response fetchResponse() throws Exception {
        String url = currentUrl;
        FetchState state = prepareAttempt(url);
        Response response = null;
        try {
            response = dataFetcher.execute(url, state.options);
            int code;
            // Turns HTTP 400 and above into an exception so bad status codes go through the same
            // retry path as transport errors.
            if (response != null && (code = response.code()) >= 400) {
                throw new UnexpectedCodeException(code, response.message());
            }
        } catch (Exception e) {
            state.error = ExceptionUtil.unwrap(e);
            state.code = ExceptionUtil.errorCodeOf(state.error);
            if (errorCodes == null) {
                errorCodes = new ArrayList<>();
            }
            errorCodes.add(state.code);

            if(!NetworkFacade.isConnected(context)) {
                state.error = new NetDisconnectedException(state.error);
                reporter.onDisconnected(buildReport("disconnected", url, state));
                throw state.error;
            }

            if (state.attempt >= maxRetry) {
                reporter.onLimitReached(buildReport("limit_times", url, state));
                throw state.error;
            }

            if (UrlPolicy.isIgnoredCode(state.code)) {
                reporter.onIgnoredFailure(buildReport("ignore", url, state));
                throw state.error;
            } else {
                FetcherRecordManager.onFetchFailed(state.url, state.code, state.error.toString());
            }

            if (UrlPolicy.isDowngradeCode(state.code)) {
                if (state.code >= 400) {
                    cleanup();
                }
                currentUrl = UrlPolicy.getFallbackResolver().buildDowngradeUrl(businessType, url, state.url, triedUrls, errorCodes, redirectUrl, host);
                reporter.onDowngradeRetry(buildRetryReport("downgrade", url, currentUrl, state));
                return fetchResponse();
            } else if (UrlPolicy.isSwitchHttpCode(state.code)) {
                currentUrl = UrlUtils2.httpsToHttp(url);
                reporter.onHttpReplaceRetry(buildRetryReport("switch_http", url, currentUrl, state));
                return fetchResponse();
            } else if (UrlPolicy.isOneTimeCode(state.code)) {
                if (oneTimeUsed) {
                    reporter.onOneTimeFailure(buildReport("one_time", url, state));
                    throw state.error;
                } else {
                    oneTimeUsed = true;
                    reporter.onOneTimeRetry(buildRetryReport("one_time", url, currentUrl, state));
                    return fetchResponse();
                }
            } else if (UrlPolicy.isRemoveQueryCode(state.code)) {
                cleanup();
                currentUrl = UrlUtils2.stripQuery(url);
                reporter.onQueryRemovedRetry(buildRetryReport("remove_query", url, currentUrl, state));
                return fetchResponse();
            } else if (UrlPolicy.isRedirectCode(state.code)) {
                currentUrl = redirectUrl;
                reporter.onDomainRedirectRetry(buildRetryReport("redirect_domain", url, currentUrl, state));
                return fetchResponse();
            } else {
                reporter.onUnknownFailure(buildReport("unknown", url, state));
                throw state.error;
            }
        }

        if (response != null) {
            FetcherRecordManager.onFetchSucceeded(state.url);
            state.error = null;
            state.code = 200;
            // The reported size comes from the body's declared content length, which okhttp gives
            // as -1 when unknown.
            reporter.onLoadSuccess(buildReport("success", url, state), response.body().contentLength());
        }
        return response;
    }

    /**
     * Builds the first URL to fetch: it resolves the redirect, then tries free flow, else preheat,
     * then backup, and falls back to the redirect URL or a downgrade IP. It also sets redirectUrl
     * and host for the whole task and logs each step to the session.
     */
    private String resolveOptimalUrl(@NonNull CdnClient client, @NonNull String originUrl) {
        long startTime = ElapsedTimeUtil.elapsedRealtimeNanos();
        StringBuilder sb = new StringBuilder();
        sb.append("originUrl:").append(originUrl).append("\n");
        String cdnFirmUrl = originUrl;
        boolean closePreheat = false;
        boolean isFree = false;

        try {
            redirectUrl = client.getFallbackResolver().resolveRedirect(originUrl);
            host = UrlUtils2.getHost(redirectUrl);
            // host中含有"-"时替换host
            if (host.contains("-")) {
                redirectUrl = UrlPolicy.replaceHost(host, redirectUrl);
                host = UrlUtils2.getHost(redirectUrl);
            }

            sb.append("redirectUrl:").append(redirectUrl).append("\n");

            // 先判断免流，未命中再判断预热
            Pair<Boolean, String> pair = client.getFreeFlowChecker().check(businessType, redirectUrl, host);
            if (pair.first) {
                isFree = true;
                cdnFirmUrl = pair.second;
                sb.append("freeFlowUrl:").append(cdnFirmUrl).append("\n");
            } else {
                pair = client.getPreheatChecker().check(businessType, redirectUrl, host);
                if(!pair.first) {
                    closePreheat = true;
                    sb.append("close preheat, ");
                }

                cdnFirmUrl = pair.second;
                sb.append("cdnFirmUrl:").append(cdnFirmUrl).append("\n");
            }

            // Reached with a true pair after a free-flow hit or a preheat hit; the backup check
            // then replaces the URL and the pair.
            if(pair.first) {
                pair = client.getBackupChecker().check(businessType, cdnFirmUrl, host);
                cdnFirmUrl = pair.second;
                sb.append("backupUrl:").append(cdnFirmUrl).append("\n");
            }

            // A false pair here means preheat was refused, or the backup check refused. When
            // preheat was refused, the redirect URL is used directly. Otherwise a downgrade IP is
            // used if the checker accepts, else the redirect URL.
            if(!pair.first) {
                if(closePreheat) { // 关闭预热时回退到重定向后的url
                    cdnFirmUrl = redirectUrl;
                } else {
                    Pair<Boolean, String> downgradeIpPair = client.getDowngradeIpChecker().check(businessType, cdnFirmUrl, host);
                    if(downgradeIpPair.first) {
                        cdnFirmUrl = downgradeIpPair.second;
                    } else {
                        cdnFirmUrl = redirectUrl;
                    }
                }
                sb.append("downgradeIpUrl:").append(cdnFirmUrl).append("\n");
            }
        } catch (Exception e) {
            // On an exception, cdnFirmUrl keeps whatever value it had when the throw happened,
            // starting with originUrl. redirectUrl and host fall back to the original URL only if
            // redirect resolution itself had not completed.
            if(redirectUrl == null) {
                redirectUrl = originUrl;
                host = UrlUtils2.getHost(originUrl);
            }

            // 这里不影响主流程
            Logger.error("Cdn.DataFetchTask", "getOptimalFetcherUrl originUrl:%s, occur e:%s", originUrl, Log.getStackTraceString(e));
        }

        reporter.onOptimalUrl(closePreheat, isFree, startTime, originUrl, sb.toString());
        return cdnFirmUrl;
    }

    /**
     * A positive retryCount in the options wins; zero, a negative value or missing options use the
     * per-host default. For example, retryCount 0 gives UrlPolicy.defaultRetryLimit(originHost).
     */
    private int resolveRetryLimit(@Nullable CdnOptions options, String originHost) {
        int maxRetry = 0;
        if(options != null && options.retryCount > 0) {
            maxRetry = options.retryCount;
        }

        if(maxRetry <= 0) {
            maxRetry = UrlPolicy.defaultRetryLimit(originHost);
        }

        return maxRetry;
    }

    /**
     * Returns timeoutMs unchanged when options exist, even if it is zero or negative; with no
     * options it returns -1.
     */
    private long resolveTimeout(@Nullable CdnOptions options) {
        long readTimeout = -1;
        if(options != null) {
            readTimeout = options.timeoutMs;
        }
        return readTimeout;
    }

    /**
     * Final-outcome report: it carries the attempt's host value and the server list from the
     * current options.
     */
    private FetchResult buildReport(String reqStatus, String originUrl, @NonNull FetchState state) {
        return new FetchResult(state.startTime,
                firstRequestTime,
                reqStatus,
                "sync",
                canceled,
                cancelTime,
                state.attempt,
                originUrl,
                state.url,
                state.code,
                state.error,
                requestOptions != null ? requestOptions.getServers() : null);
    }

    /**
     * Retry report: the slot that buildReport fills with the host value holds the next URL, and it
     * takes a single server from the options.
     */
    private RequestReport buildRetryReport(String reqStatus, String originUrl, String nextUrl, @NonNull FetchState state) {
        return new RequestReport(state.startTime,
                firstRequestTime,
                reqStatus,
                "sync",
                canceled,
                cancelTime,
                state.attempt,
                originUrl,
                nextUrl,
                state.code,
                state.error,
                requestOptions != null ? requestOptions.getServer() : null);
    }

    /**
     * Delegates to the executor; the fetch methods call it before downgrade retries with codes of
     * 400 and above and before query-stripping retries.
     */
    public void cleanup() {
        dataFetcher.cleanup();
    }
}
