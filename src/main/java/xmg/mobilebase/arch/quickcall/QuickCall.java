/*
 * Builds and runs one HTTP request on top of OkHttp, choosing among a web fast-path call, a
 * business-supplied call and a default client call. A nested Builder collects the URL, headers,
 * body and an Options object. The constructor turns these into a Request, merges common headers
 * when the SDK flag is off, makes sure the RequestDetail tag has a trace id, and picks the Call.
 * An instance is then started through enqueue, enqueueIgnoringResult, execute or download, and
 * each of these hands the same Call to QuickCallClient or OkHttp. CallbackDispatcher moves results
 * onto the Network business thread and closes the trace, while the two ResponseBody subclasses
 * keep only a body's type and length.
 */
package xmg.mobilebase.arch.quickcall;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import connect.ConnectProfile;
import connect.RequestDetail;
import log.Logger;
import net.jaldetor.OkHttpClientHolder;
import net.jaldetor.QuickCallBizLogic;
import utils.ExceptionFormatter;
import utils.UrlUtils2;
import xmg.mobilebase.arch.http.api.Options;
import xmg.mobilebase.arch.quickcall.cookie.ModuleType;
import xmg.mobilebase.fastweb.FastWebDetailModel;
import app.io2.IoUtils;
import xmg.mobilebase.putils.StringUtils;
import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.TaskUtils;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadGuard;
import xmg.mobilebase.threadpool.ThreadPool;
import xmg.mobilebase.threadpool.ThreadTask;

public class QuickCall {
    public static final MediaType jsonMediaType = MediaType.parse("application/json;charset=utf-8");
    public static final MediaType formMediaType = MediaType.parse("application/x-www-form-urlencoded");
    /**
     * No-op callback, used as the Builder's default and by enqueueIgnoringResult, so those paths
     * always have a non-null callback.
     */
    private static final ResponseCallback<Void> emptyCallback = new ResponseCallback<Void>() {
        @Override
        public void onFailure(@Nullable IOException e) {

        }

        @Override
        public void onResponse(@Nullable QuickHttpResult<Void> result) {

        }
    };

    /**
     * Shared Gson instance, passed to QuickCallClient and used by setJsonMapBody.
     */
    private static final Gson gson = new Gson();
    private static final QuickCallClient requestHandler = new QuickCallClient(gson);
    /**
     * Network business thread that is handed to enqueueAsync.
     */
    private static final HandlerWrapper networkExecutor = ThreadPool.getInstance().getBizThread(ThreadBiz.Network);
    /**
     * Set to true by execute and to false by the two enqueue methods.
     */
    private boolean isSync = false;

    /**
     * Written through setTimedOut; executeWithTimeout sets it to true when its wait runs out
     * before the worker finishes.
     */
    private AtomicBoolean timedOut = new AtomicBoolean(false);
    private final String url;
    private final String urlPath;
    private final RequestHostType requestHostType;
    private ResponseCallback callback;
    private final boolean retryEnabled;
    private final boolean fastWebEnabled;
    /**
     * Zero or less means execute blocks the caller directly. Above zero, execute runs the request
     * on QuickCallExecutor and waits at most this many milliseconds.
     */
    private final long timeoutMillis;
    /**
     * Caller headers as given, before any common headers are merged; kept so toBuilder can rebuild
     * the call.
     */
    private final Headers.Builder headersBuilder;
    @Nullable
    private final Request request;
    /**
     * Chosen once in the constructor and used by every execution path; cancel acts on it.
     */
    private final Call call;
    private final Options options;

    QuickCall(@NonNull Builder builder) {

        this.requestHostType = builder.hostType;
        this.urlPath = builder.urlPath;
        this.url = builder.url;
        this.headersBuilder = builder.headersBuilder;

        // 优先使用指定的完整url，否则拼接域名+path
        String reqUrl = this.url;
        // An explicit url wins. With the default empty url, the domain for requestHostType is
        // prefixed to urlPath, so domain D and path P give D+P.
        if (TextUtils.isEmpty(url)) {
            String urlHeader = QuickCallBizLogic.getInstance().getApiDomain(this.requestHostType);
            reqUrl = urlHeader + this.urlPath;
        }
        // Overwrites any URL set earlier through Builder.setUrl on the same request builder.
        builder.requestBuilder.url(reqUrl);

        // 添加默认头
        if(!builder.options.isSdk()) {
            Headers actualHeaders = mergeCommonHeaders(headersBuilder, QuickCallBizLogic.getInstance().getCommonHeaders());
            builder.requestBuilder.headers(actualHeaders);
        }else {
            builder.requestBuilder.headers(headersBuilder.build());
        }

        this.request = builder.requestBuilder.build();
        this.retryEnabled = builder.retryEnabled;
        this.fastWebEnabled = builder.fastWebEnabled;
        this.timeoutMillis = builder.timeoutMillis;
        // Stores a clone of the builder's options rather than the builder's own instance.
        this.options = builder.options.clone();
        this.callback = builder.callback;

        Call tempCall = null;

        RequestDetail requestDetail = null;
        if (request != null) {
            requestDetail = request.tag(RequestDetail.class);
        }
        // Reuses a trace id already on the RequestDetail tag, such as one carried over through
        // toBuilder; otherwise a new one is generated.
        String trackId = requestDetail != null ? requestDetail.traceId : "";
        if (TextUtils.isEmpty(trackId)) {
            // The prefix plus a random id, cut to at most 32 characters. It is saved on the
            // RequestDetail only when that tag exists; otherwise it is only logged.
            String randomUuid = "qctrue" + StringUtils.randomUuid();
            if (randomUuid.length() > 32) {
                randomUuid = randomUuid.substring(0, 32);
            }
            if(requestDetail!= null) {
                requestDetail.traceId = randomUuid;
                requestDetail.traceIdGenerated = true;
            }
            Logger.i("QuickCall", "TraceId:%s url:%s", randomUuid, request.url());
        }
        // Copies the need-cmt flag and the timeout onto the trace so later reporting sees them.
        if(requestDetail != null) {
            requestDetail.optionEnabled = isOptionEnabled();
            requestDetail.timeoutMillis = timeoutMillis;
        }

        // 3. WEB 模块 & FastWeb 能力开启 ->  开启fastWeb
        if (TextUtils.equals(options.getExtension("extension_module_type"),  ModuleType.WEB.toString())
                && fastWebEnabled) {
            // Web module with fastWeb on: a copy of the request, tagged with a fresh
            // FastWebDetailModel, goes to the business fast-web factory. A null return falls
            // through to the next choice.
            Request.Builder requestBuilder = request.newBuilder().tag(FastWebDetailModel.class, new FastWebDetailModel());
            tempCall = QuickCallBizLogic.getInstance().createCall(requestBuilder.build(), options);
            if (tempCall == null) {
                Logger.w("QuickCall", "webfastCall is null! use default");
            }
        }

        // 4.如果业务层有自定义AsyncCall 使用
        if(tempCall == null) {
            // The next choice is a business-supplied call. Null means there is none, which leaves
            // the default client call below.
            tempCall = QuickCallBizLogic.getInstance().createAsyncCall(request, options);
        }

        //5. 兜底使用默认Call
        if (tempCall == null) {
            Logger.i("QuickCall", "use DefaultCall");
            tempCall = OkHttpClientHolder.getInstance().newCall(request, options);
        }
        this.call = tempCall;
    }

    /**
     * Returns the caller's headers plus every common header whose name the caller has not set, so
     * caller values win. Example: caller A=1 and common A=2, B=3 give A=1, B=3. Entries with a
     * null key or value are skipped with a warning. A null map, or any throwable during the merge,
     * falls back to the caller's headers alone.
     */
    @NonNull
    private static Headers mergeCommonHeaders(@NonNull Headers.Builder builder, @Nullable HashMap<String, String> commonHeaders) {
        if (commonHeaders != null) {
            try {
                Headers callerHeaders = builder.build();
                Headers.Builder mergedBuilder = callerHeaders.newBuilder();
                // Counts merges across all calls. The common map is logged at info level on the
                // first merge and on every tenth (10, 20, ...), and at debug level otherwise.
                headerFillCount += 1L;
                if (headerFillCount == 1L || headerFillCount % 10L == 0L) {
                    Logger.i("QuickCall", "fill commonHeaders:%s", commonHeaders);
                } else {
                    Logger.d("QuickCall", "fill commonHeaders:%s", commonHeaders);
                }

                for (Map.Entry<String, String> commonHeaderEntry : commonHeaders.entrySet()) {
                    if (commonHeaderEntry != null && commonHeaderEntry.getKey() != null && commonHeaderEntry.getValue() != null) {
                        // OkHttp's Headers.Builder.get ignores case, so a caller header that
                        // differs only in case still keeps the common value out.
                        if (mergedBuilder.get(commonHeaderEntry.getKey()) == null) {
                            mergedBuilder.set(commonHeaderEntry.getKey(), commonHeaderEntry.getValue());
                            Logger.v("QuickCall", "add key:%s, val:%s", commonHeaderEntry.getKey(), commonHeaderEntry.getValue());
                        } else {
                            Logger.v("QuickCall", "use self define key:%s, sef val:%s, common val:%s", commonHeaderEntry.getKey(), mergedBuilder.get(commonHeaderEntry.getKey()), commonHeaderEntry.getValue());
                        }
                    } else {
                        Logger.w("QuickCall", "invalid headersMap:%s", commonHeaders);
                    }
                }

                return mergedBuilder.build();
            } catch (Throwable e) {
                Logger.i("QuickCall", "fillCommonHeader ,occur error %s", e.getMessage());
            }
        }

        return builder.build();
    }

    /**
     * Shared by all instances and used only to choose the log level.
     */
    private static long headerFillCount;

    /**
     * With a positive timeout, the request runs on QuickCallExecutor while this thread waits on a
     * one-count latch for at most timeoutMillis. The worker puts either a result or an IOException
     * into one-element arrays, which are read after the wait. A worker IOException is recorded
     * with code -1 and rethrown. Otherwise the result is recorded with its code, or with 0 when it
     * is null because the wait expired or was interrupted. Without a positive timeout, the request
     * runs on the calling thread.
     */
    @SuppressLint("RV_RETURN_VALUE_IGNORED")
    @Nullable
    private <T> QuickHttpResult<T> executeWithTimeout(@Nullable Type type) throws IOException {
        CountDownLatch latch = new CountDownLatch(1);
        RequestDetail detail = getRequestTrace();
        if (timeoutMillis > 0) {
            QuickHttpResult[] results = new QuickHttpResult[1];
            results[0] = null;
            IOException[] errors = new IOException[1];
            errors[0] = null;
            QuickCallExecutor.getInstance().getExecutor().execute(new Runnable() {
                public void run() {
                    try {
                        long cost = System.currentTimeMillis();
                        results[0] = QuickCall.requestHandler.executeSync(QuickCall.this.call, type, QuickCall.this, detail);
                        Logger.i("QuickCall", "url:%s cost:%d", QuickCall.this.request.url() != null ? QuickCall.this.request.url().toString() : "", System.currentTimeMillis() - cost);
                        // Counted down on both the result and the IOException outcome, so the
                        // waiting thread is released as soon as the worker ends.
                        latch.countDown();
                    } catch (IOException e) {
                        errors[0] = e;
                        latch.countDown();
                    }

                }
            });

            QuickHttpResult result = null;
            try {
                // await returns false when the time runs out, which marks this call as timed out.
                setTimedOut(!latch.await(timeoutMillis, TimeUnit.MILLISECONDS));
                result = results[0];
                if (errors[0] != null) {
                    QuickCallClient.recordResult(detail, -1, ExceptionFormatter.describeThrowable(errors[0]), null);
                    QuickCallClient.finishTrace(detail);
                    // Rethrows the worker's exception on the caller's thread, after the trace has
                    // been recorded and finished.
                    throw errors[0];
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            QuickCallClient.recordResult(detail, result != null ? result.getCode() : 0, "", result);
            QuickCallClient.finishTrace(detail);
            return result;
        } else {
            // No timeout, so the calling thread blocks for the whole request.
            return requestHandler.executeSync(call, type, this, detail);
        }
    }

    @Nullable
    private RequestDetail getRequestTrace() {
        // The RequestDetail that the Builder attached and the constructor filled in.
        return request != null ? request.tag(RequestDetail.class) : null;
    }

    private boolean isOptionEnabled() {
        return options != null ? options.isNeedCmt() : false;
    }

    public void setTimedOut(boolean hasTimeout) {
        this.timedOut.set(hasTimeout);
        Logger.i("QuickCall", "setHasTimeout:%s", hasTimeout);
    }

    @NonNull
    public String getTraceId() {
        Request request = this.request;
        if (request != null) {
            RequestDetail traceInfo = request.tag(RequestDetail.class);
            if (traceInfo != null && traceInfo.traceId != null) {
                return traceInfo.traceId;
            }
        }

        return "";
    }


    @NonNull
    public String getUrl() {
        return request != null && request.url() != null ? request.url().toString() : "";
    }

    @NonNull
    public static Builder newBuilder(@NonNull String url) {
        return new Builder().setUrl(url);
    }

    @NonNull
    public static Builder newBuilderWithDefaults(@NonNull String url) {
        Builder builder = new Builder().setUrl(url);
        builder.setCacheEnabled(false);
        builder.setNeedCmt(true);
        builder.setRetryCount(3);
        return builder;
    }

    @Nullable
    public Request getRequest() {
        // Read from the chosen Call, which on the fast-web path holds a tagged copy of the request
        // field.
        return call.request();
    }

    /**
     * 取消请求
     */
    public void cancel() {
        call.cancel();
    }

    /**
     * 判断请求是否超时了
     * 如果支持超时的话
     * @return true: 超时了false: 没有超时
     */
    public boolean isTimedOut() {
        return timedOut.get();
    }

    /**
     * 下载文件
     *
     * @param callback 回调
     */
    @Deprecated
    public void download(@NonNull final File file, @NonNull final DownloadCallback callback) {
        // throw null raises a NullPointerException, so both arguments are required.
        if (callback == null || file == null) {
            //noinspection ConstantConditions
            throw null;
        }

        call.enqueue(new Callback() {
            public void onFailure(@Nullable Call call, @Nullable IOException exception) {
                callback.onFailure(exception);
            }

            public void onResponse(@Nullable Call call, @NonNull Response response) {
                Sink sink = null;
                boolean deferClose = true;
                try {
                    try {
                        // A non-2xx response becomes an IOException delivered to onFailure.
                        if (!response.isSuccessful()) {
                            throw new IOException("Unexpected response: " + response.toString());
                        }
                        // OkHttp gives -1 when the length is unknown, and that -1 is then passed
                        // as the total to every onProgress.
                        final long length = response.body().contentLength();
                        sink = new ForwardingSink(Okio.sink(file)) {
                            long bytesWritten = 0L;

                            @Override
                            public void write(@NonNull Buffer source, long byteCount) throws IOException {
                                super.write(source, byteCount);
                                // Reports the running total after each chunk. Chunks of 8192 and
                                // 100 bytes with length 8292 give onProgress(8192, 8292), then
                                // onProgress(8292, 8292).
                                callback.onProgress(bytesWritten += byteCount, length);
                            }
                        };
                        response.body().source().readAll(sink);
                        // Cleared before close, so that if close itself throws, the finally block
                        // does not close the sink again. Until this point, finally closes it
                        // quietly.
                        deferClose = false;
                        sink.close();

                        // Runs only after the file has been fully written and closed.
                        callback.onSuccess(file);
                    } catch (IOException e) {
                        callback.onFailure(e);
                    }
                } finally {
                    // Releases the response on success and on failure.
                    response.close();
                    if (deferClose) {
                        IoUtils.closeQuietly(sink);
                    }
                }
            }
        });
    }

    /**
     * 异步请求
     *
     * @param callback 结果回调
     */
    public <T> void enqueue(@NonNull ResponseCallback<T> callback) {
        Objects.requireNonNull(callback, "callback == null");
        isSync = false;
        this.callback = callback;
        if (TextUtils.equals(options.getExtension("extension_module_type"),  ModuleType.WEB.toString()) && fastWebEnabled) {
            if (QuickCallBizLogic.getInstance().isSwitchOn("ab_enable_backup_retry_request_62200", false)) {
                String path = UrlUtils2.parsePath(getUrl());
                if (path.endsWith(".html")) {
                    String traceId = getTraceId();
                    FastWebDetailModel fastWebDetailModel = FastWebRequestMonitor.getFromCall(call);
                    // A backup copy, rebuilt with toBuilder, is recorded only when the switch is
                    // on, the path ends in .html, no timeout is set, a trace id exists and this
                    // call is not itself a backup retry.
                    if (!(this.timeoutMillis > 0L) && !TextUtils.isEmpty(traceId) && fastWebDetailModel != null && !fastWebDetailModel.isBackupRetryRequest) {
                        BackupRetryManager.recordBackupCall(traceId, fastWebDetailModel.hasCallbackThisRequest, this.toBuilder());
                    }
                }
            }

            requestHandler.enqueueFastWeb(call, retryEnabled, callback);
        } else {
            requestHandler.enqueueAsync(call, this, retryEnabled, callback, networkExecutor, timeoutMillis, getRequestTrace());
        }
    }

    /**
     * 异步请求/FastWeb
     */
    public void enqueueIgnoringResult() {
        isSync = false;
        ResponseCallback<Void> callback = emptyCallback;
        this.callback = callback;
        if (TextUtils.equals(options.getExtension("extension_module_type"), ModuleType.WEB.toString()) && fastWebEnabled) {
            FastWebDetailModel fastWebDetailModel = FastWebRequestMonitor.getFromCall(call);
            if(fastWebDetailModel != null){
                fastWebDetailModel.callStartTs = SystemClock.elapsedRealtime();
            }
            requestHandler.enqueueFastWeb(call, false, callback);
        } else {
            requestHandler.enqueueAsync(call, this, false, callback, networkExecutor, timeoutMillis, getRequestTrace());
        }
    }

    /**
     * 同步请求
     *
     * @return response data
     * @throws IOException
     */
    @Nullable
    public <T> QuickHttpResult<T> execute(@Nullable Class<T> clazz) throws IOException {
        isSync = true;

        if (TextUtils.equals(options.getExtension("extension_module_type"), ModuleType.WEB.toString()) && fastWebEnabled) {
            return requestHandler.executeFastWeb(call, $Gson$Types.canonicalize(clazz));
        }else{
            return executeWithTimeout($Gson$Types.canonicalize(clazz));
        }
    }

    @NonNull
    public Builder toBuilder() {
        return new Builder(this);
    }

    public interface ResponseCallback<T> {

        /**
         * Invoked when the request fails.
         */
        void onFailure(@Nullable IOException exception);

        /**
         * Invoked with the result of the response.
         *
         * @param result The result of the response.
         */
        void onResponse(@Nullable QuickHttpResult<T> result);
    }

    /**
     * The callback type the app's request helpers take; enqueue accepts it as a ResponseCallback.
     */
    public interface QuickCallback<T> extends ResponseCallback<T> {
    }

    /**
     * download invokes all three methods on OkHttp's callback thread.
     */
    public interface DownloadCallback {
        @WorkerThread
        void onSuccess(@Nullable File file);

        @WorkerThread
        void onFailure(@Nullable IOException e);

        @WorkerThread
        void onProgress(long current, long total);
    }

    /**
     * Wraps a callback so results arrive on the Network business thread. It stamps callbackStartTs
     * on the calling thread. The posted task then stamps the thread and finish times, marks the
     * trace completed, runs the wrapped callback if there is one, and finishes the trace.
     * callbackEndTs is set only for traces whose id the constructor generated.
     */
    static class CallbackDispatcher<T> implements ResponseCallback<T> {
        /**
         * Tasks are posted to the Network business thread from ThreadPool.
         */
        private static final HandlerWrapper mainExecutor = ThreadPool.getInstance().getBizThread(ThreadBiz.Network);
        private final ResponseCallback<T> callback;
        private final RequestDetail trace;

        CallbackDispatcher(@Nullable ResponseCallback<T> callback, @Nullable RequestDetail trace) {
            this.callback = callback;
            this.trace = trace;
        }

        public void onFailure(@Nullable final IOException exception) {
            if (trace != null) {
                trace.callbackStartTs = SystemClock.elapsedRealtime();
            }
            mainExecutor.post("Quickcall#MainCallback#onFailure", new ThreadTask() {
                @Override
                public void run() {
                    if (trace != null) {
                        trace.mainThreadStartTs = SystemClock.elapsedRealtime();
                        trace.mainThreadEndTs = SystemClock.elapsedRealtime();
                        if(trace.traceIdGenerated){
                            trace.callbackEndTs = trace.mainThreadEndTs;
                         }
                        trace.finishTs = SystemClock.elapsedRealtime();
                        trace.completed = true;
                    }
                    if (callback != null)
                        callback.onFailure(exception);
                    QuickCallClient.finishTrace(trace);
                }

                @Override
                public boolean isUrgent() {
                    return ThreadGuard.accept(this);
                }

                @Override
                public String getTaskName() {
                    return TaskUtils.findTaskName(this);
                }
            });

        }

        public void onResponse(@Nullable final QuickHttpResult<T> result) {
            if (trace != null) {
                trace.callbackStartTs = SystemClock.elapsedRealtime();
            }
            mainExecutor.post("Quickcall#MainCallback#onResponse", new ThreadTask() {
                @Override
                public void run() {
                    if (trace != null) {
                        trace.mainThreadStartTs = SystemClock.elapsedRealtime();
                        trace.mainThreadEndTs = SystemClock.elapsedRealtime();
                        if(trace.traceIdGenerated){
                            trace.callbackEndTs = trace.mainThreadEndTs;
                        }
                        trace.finishTs = SystemClock.elapsedRealtime();
                        trace.completed = true;
                    }
                    if(callback != null)
                        callback.onResponse(result);
                    QuickCallClient.finishTrace(trace);
                }

                @Override
                public boolean isUrgent() {
                    return ThreadGuard.accept(this);
                }

                @Override
                public String getTaskName() {
                    return TaskUtils.findTaskName(this);
                }
            });
        }
    }

    /**
     * Collects request settings; each setter returns this for chaining, and build creates the
     * QuickCall. The request carries this Builder's Options instance as a tag, alongside fresh
     * RequestDetail and ConnectProfile tags.
     */
    public static class Builder {
        /**
         * Both are empty by default; the constructor uses urlPath with the host only while url
         * stays empty.
         */
        String urlPath = "";
        String url = "";
        Headers.Builder headersBuilder = new Headers.Builder();
        RequestHostType hostType = RequestHostType.api;
        final Request.Builder requestBuilder;
        /**
         * Passed on by enqueue; enqueueIgnoringResult ignores it and always passes false.
         */
        boolean retryEnabled = true;
        boolean fastWebEnabled = false;
        private final Options options;
        final ResponseCallback callback;
        long timeoutMillis = 0L;

        /**
         * Defaults: launch login if needed, no auto retry after login, SDK flag on (no common
         * headers), policy 1, need-cmt off.
         */
        public Builder() {
            options = new Options();
            options.setLaunchLoginIfNeed(true);
            options.setAutoRetryIfLoginSucc(false);
            options.setSdk(true);
            options.setPolicy(1);
            options.setNeedCmt(false);
            callback = emptyCallback;
            requestBuilder = new Request.Builder().tag(RequestDetail.class, new RequestDetail()).tag(Options.class, options).tag(ConnectProfile.class, new ConnectProfile());
        }

        Builder(@NonNull QuickCall quickCall) {
            this.urlPath = quickCall.urlPath;
            this.hostType = quickCall.requestHostType;
            this.url = quickCall.url;
            this.headersBuilder = quickCall.headersBuilder;
            this.requestBuilder = quickCall.request.newBuilder();
            this.retryEnabled = quickCall.retryEnabled;
            this.fastWebEnabled = quickCall.fastWebEnabled;
            this.options = quickCall.options;
            this.timeoutMillis = quickCall.timeoutMillis;
            this.callback = quickCall.callback;
        }

        @NonNull
        public Builder addTag(@NonNull Object tag) {
            QuickCallBizLogic.getInstance().onEvent(tag);
            requestBuilder.tag(tag);
            return this;
        }

        @NonNull
        public Builder setUrl(@NonNull String url) {
            this.url = url;
            requestBuilder.url(url);
            return this;
        }

        @NonNull
        public QuickCall build() {
            return new QuickCall(this);
        }

        @NonNull
        public Builder setModuleType(@NonNull ModuleType type) {
            // Only ModuleType.WEB together with fastWebEnabled sends the call down the fast-web
            // path.
            options.putExtension("extension_module_type", String.valueOf(type));
            return this;
        }

        /**
         * 功能：设置是否使用Sdk
         */
        @NonNull
        public Builder setCacheEnabled(boolean enabled) {
            options.setSdk(enabled);
            return this;
        }

        @NonNull
        public Builder setRetryCount(int retryCount) {
            options.setPolicy(retryCount);
            return this;
        }

        @NonNull
        public Builder setRetryEnabled(boolean enabled) {
            retryEnabled = enabled;
            return this;
        }

        @NonNull
        public Builder setNeedCmt(boolean needCmt){
            options.setNeedCmt(needCmt);
            return this;
        }

        @NonNull
        public Builder setRetryCnt(int policy){
            options.setRetryCnt(policy);
            return this;
        }

        @NonNull
        public Builder setStandaloneCookie(boolean needCheck){
            options.setStandaloneCookie(needCheck);
            return this;
        }

        /**
         * 功能：设置是否gzip压缩
         * gzip:true开启gzip压缩，false不开启gzip压缩
         */
        @NonNull
        public Builder setGzip(boolean gzip){
            options.setGzip(gzip);
            return this;
        }

        @NonNull
        public Builder useGet() {
            requestBuilder.get();
            return this;
        }

        @NonNull
        public Builder putOption(@NonNull String key, @NonNull String value) {
            options.putExtension(key, value);
            return this;
        }

        /**
         * add keeps any existing values for the name; setHeader replaces them.
         */
        @NonNull
        public Builder addHeader(@NonNull String key, @NonNull String value) {
            headersBuilder.add(key, value);
            return this;
        }

        @NonNull
        public Builder setHeader(@NonNull String key, @NonNull String value) {
            headersBuilder.set(key, value);
            return this;
        }

        @NonNull
        public Builder setHeaders(@NonNull Map<String, String> header) {
            headersBuilder = Headers.of(header).newBuilder();
            return this;
        }

        @NonNull
        public Builder setBody(@NonNull RequestBody requestBody) {
            requestBuilder.post(requestBody);
            return this;
        }

        @NonNull
        public Builder setFormBody(@NonNull String formBody) {
            return setBody(RequestBody.create(formMediaType, formBody));
        }

        @NonNull
        public Builder setJsonBody(@NonNull String jsonBody) {
            return setBody(RequestBody.create(jsonMediaType, jsonBody));
        }

        @NonNull
        public Builder setJsonMapBody(@NonNull Map<String, String> map) {
            // Serialised with the shared Gson instance.
            return setBody(RequestBody.create(jsonMediaType, gson.toJson(map)));
        }
    }

    /**
     * 响应类型
     */
    /**
     * Stands for a body that was already read and converted: it keeps the content type and length,
     * and refuses to be read again.
     */
    static class NoContentResponseBody extends ResponseBody {
        @Nullable
        private final MediaType contentType;
        private final long contentLength;

        NoContentResponseBody(@Nullable MediaType contentType, long contentLength) {
            this.contentType = contentType;
            this.contentLength = contentLength;
        }

        @Nullable
        @Override
        public MediaType contentType() {
            return contentType;
        }

        @Override
        public long contentLength() {
            return contentLength;
        }

        @NonNull
        @Override
        public BufferedSource source() {
            throw new IllegalStateException("Cannot read raw response body of a converted body.");
        }
    }

    /**
     * Carries only a media type and a length; opening its source throws
     * UnsupportedOperationException.
     */
    public static class ContentLengthBody extends ResponseBody {
        private final MediaType mediaType;
        private final long contentLength;

        public ContentLengthBody(MediaType mediaType, long contentLength) {
            this.mediaType = mediaType;
            this.contentLength = contentLength;
        }

        public long contentLength() {
            return this.contentLength;
        }

        @Nullable
        public MediaType contentType() {
            return this.mediaType;
        }

        @Nullable
        public BufferedSource source() {
            throw new UnsupportedOperationException("Opening a transformed body is forbidden.");
        }
    }

    /**
     * Single host kind, passed to getApiDomain to pick the prefix for urlPath.
     */
    public enum RequestHostType {
        api("api");

        String type;
        RequestHostType(@NonNull String type) {
            this.type = type;
        }
    }
}
