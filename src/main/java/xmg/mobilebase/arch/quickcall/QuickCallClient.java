/*
 * Runs OkHttp calls for QuickCall, turns responses into QuickHttpResult objects and records timing
 * and outcome on a RequestDetail or a FastWebDetailModel. enqueueAsync and executeSync wrap a call
 * in startTrace, recordResult and finishTrace, and let QuickCallBizLogic try to parse first before
 * falling back to parseResponse. enqueueAsync also races the network callback against an optional
 * timeout task through a shared AtomicBoolean, so only one of them reaches the callback.
 * enqueueFastWeb and executeFastWeb instead stamp the tagged FastWebDetailModel and pass it to
 * FastWebRequestMonitor.report. parseResponse chooses the body form from the Type that
 * getCallbackType reads off the callback.
 */
package xmg.mobilebase.arch.quickcall;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.threadpool.HandlerWrapper;
import connect.RequestDetail;
import net.jaldetor.QuickCallBizLogic;
import log.Logger;
import utils.ExceptionFormatter;
import xmg.mobilebase.fastweb.FastWebDetailModel;

public final class QuickCallClient {
    /**
     * Used by parseResponse for any target type that has no dedicated branch.
     */
    private final Gson gson;

    QuickCallClient(@NonNull Gson gson) {
        this.gson = gson;
    }

    /**
     * Uses elapsedRealtime, a monotonic clock, so durations are not disturbed by wall-clock
     * changes; the secondary start is stamped only when recordSecondary is set.
     */
    public static void startTrace(@Nullable RequestDetail requestDetail) {
        if (requestDetail != null) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            requestDetail.startTs = elapsedRealtime;
            if (requestDetail.recordSecondary) {
                requestDetail.secondaryStartTs = elapsedRealtime;
            }
        }
    }

    /**
     * Besides setting finishTs, hands the detail to QuickCallBizLogic under its requestId only
     * when it asks for secondary recording or a finish notification.
     */
    public static void finishTrace(@Nullable RequestDetail requestDetail) {
        if (requestDetail != null) {
            requestDetail.finishTs = SystemClock.elapsedRealtime();
            if (requestDetail.recordSecondary || requestDetail.notifyOnFinish) {
                QuickCallBizLogic.getInstance().addListener(requestDetail.requestId, requestDetail);
            }
        }
    }

    /**
     * Overwrites code and message on every call, so the last call wins, and copies hasSend onto
     * the result when one is given; recordResultTs is read from the clock separately, after the
     * other fields are set.
     */
    public static void recordResult(@Nullable RequestDetail requestDetail, int code, @Nullable String message, @Nullable QuickHttpResult quickHttpResult) {
        if (requestDetail != null) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            requestDetail.endTs = elapsedRealtime;
            requestDetail.code = code;
            requestDetail.message = message;
            if (requestDetail.recordSecondary) {
                requestDetail.secondaryEndTs = elapsedRealtime;
                requestDetail.secondaryCode = code;
                requestDetail.secondaryMessage = message;
            }
            if (quickHttpResult != null) {
                quickHttpResult.setHasSend(requestDetail.hasSend);
            }
            requestDetail.recordResultTs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Looks only at interfaces declared directly by the callback's own class, e.g. an anonymous
     * ResponseCallback<Foo> yields Foo. A lambda, a subclass of an implementing class or a raw
     * implementation matches nothing and falls back to Object.class, as does a null callback, so
     * the result is never null.
     */
    @Nullable
    public static Type getCallbackType(@Nullable QuickCall.ResponseCallback<?> responseCallback) {
        if (responseCallback != null) {
            for (Type type : responseCallback.getClass().getGenericInterfaces()) {
                if (type instanceof ParameterizedType) {
                    ParameterizedType parameterizedType = (ParameterizedType) type;
                    if (parameterizedType.getRawType() == QuickCall.ResponseCallback.class
                            || parameterizedType.getRawType() == QuickCall.QuickCallback.class) {
                        return parameterizedType.getActualTypeArguments()[0];
                    }
                }
            }
        }
        return Object.class;
    }

    /**
     * Peeking with no size limit makes OkHttp buffer the whole body in memory, so later reads of
     * the original body come from that buffer; callers pass dispatchCallback as protectRead, and
     * any failure is only logged.
     */
    private static void peekBodyForRead(@Nullable Response response, boolean protectRead) {
        if (protectRead && response != null) {
            try {
                response.peekBody(Long.MAX_VALUE).string();
            } catch (Throwable throwable) {
                Logger.errorFormat("QuickClient", "protectReadOnMain:%s", throwable.getMessage());
            }
        }
    }

    /**
     * finishTrace is called here only when dispatchCallback is false; otherwise the callback goes
     * through a CallbackDispatcher that is given the same RequestDetail.
     */
    public <T> void enqueueAsync(@Nullable Call call, @NonNull final QuickCall quickCall, boolean dispatchCallback, @NonNull QuickCall.ResponseCallback<T> responseCallback, @NonNull final HandlerWrapper handlerWrapper, final long timeoutMs, @Nullable final RequestDetail requestDetail) {
        startTrace(requestDetail);
        final QuickCall.ResponseCallback<T> callbackDispatcher = dispatchCallback ? new QuickCall.CallbackDispatcher<>(responseCallback, requestDetail) : responseCallback;
        // The timeout task and the network callback race; whichever sets the flag first delivers the result
        final AtomicBoolean resultDelivered = new AtomicBoolean(false);
        // A one-element array lets the anonymous callbacks reach the task created below; it stays
        // null when timeoutMs is 0 or negative, which is why removeCallback is guarded.
        final Runnable[] timeoutTask = {null};
        if (timeoutMs > 0) {
            timeoutTask[0] = new Runnable() {
                @Override
                public void run() {
                    // Runs only if no network callback has claimed the flag; it marks the
                    // QuickCall as timed out and fails with a message carrying the limit, e.g.
                    // "timeout in quickcall timeout:5000ms" for 5000. It records no result and
                    // does not finish the trace, and the late network callback does both with
                    // -41601.
                    if (resultDelivered.compareAndSet(false, true)) {
                        quickCall.setTimedOut(true);
                        Logger.warn("QuickClient", "timeout in quickcall timeout:" + timeoutMs + "ms");
                        callbackDispatcher.onFailure(new IOException("timeout in quickcall timeout:" + timeoutMs + "ms"));
                    }
                }
            };
            handlerWrapper.postDelayed("requestTimeout", timeoutTask[0], timeoutMs);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@Nullable Call currentCall, @Nullable IOException e) {
                // The network failure won the race, so the pending timeout is removed and the
                // result is recorded with code -1 before the callback hears of it.
                if (resultDelivered.compareAndSet(false, true)) {
                    if (timeoutTask[0] != null) {
                        handlerWrapper.removeCallback(timeoutTask[0]);
                    }
                    QuickCallClient.recordResult(requestDetail, -1, ExceptionFormatter.describeThrowable(e), null);
                    callbackDispatcher.onFailure(e);
                    if (!dispatchCallback) {
                        QuickCallClient.finishTrace(requestDetail);
                        return;
                    }
                    return;
                }
                // Reached only after the timeout has already delivered, so the late failure is
                // recorded with -41601 and the callback is not called a second time.
                QuickCallClient.recordResult(requestDetail, -41601, ExceptionFormatter.describeThrowable(e), null);
                if (currentCall != null && currentCall.request() != null && currentCall.request().url() != null) {
                    Logger.warnFormat("QuickClient", "ignore this onFailure:%s,because has Timeout", currentCall.request().url().toString());
                }
                if (!dispatchCallback) {
                    QuickCallClient.finishTrace(requestDetail);
                }
            }

            @Override
            public void onResponse(@Nullable Call currentCall, @Nullable Response response) {
                if (resultDelivered.compareAndSet(false, true)) {
                    if (timeoutTask[0] != null) {
                        handlerWrapper.removeCallback(timeoutTask[0]);
                    }
                    // The generic type declared by the caller's callback, not by the dispatcher
                    // wrapping it, decides how the body is parsed.
                    Type callbackType = QuickCallClient.getCallbackType(responseCallback);
                    QuickHttpResult quickHttpResult = null;
                    IOException exception = null;
                    try {
                        QuickCallClient.peekBodyForRead(response, dispatchCallback);
                        Type canonicalType = $Gson$Types.canonicalize(callbackType);
                        try {
                            if (!quickCall.isTimedOut()) {
                                // QuickCallBizLogic gets the first chance, and a null result falls
                                // through to the local parseResponse below.
                                quickHttpResult = QuickCallBizLogic.getInstance().parseResponse(response, canonicalType, quickCall);
                            } else {
                                Logger.info("QuickClient", "async timeout  ignore processResponse");
                            }
                        } catch (NeedReturnException needReturnException) {
                            String url = (response != null && response.request() != null && response.request().url() != null) ? response.request().url().toString() : "";
                            Logger.infoFormat("QuickClient", "hit NeedReturnException:%s,url:%s ,return", needReturnException.getMessage(), url);
                            return;
                        }
                        // parseCost measures only the fallback parse.
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        if (quickHttpResult == null) {
                            quickHttpResult = QuickCallClient.this.parseResponse(response, canonicalType);
                            if (requestDetail != null) {
                                requestDetail.parseCost = SystemClock.elapsedRealtime() - elapsedRealtime;
                            }
                        }
                    } catch (IOException ioException) {
                        exception = ioException;
                    }
                    if (quickHttpResult != null) {
                        QuickCallClient.recordResult(requestDetail, quickHttpResult.getCode(), "", quickHttpResult);
                        callbackDispatcher.onResponse(quickHttpResult);
                        if (!dispatchCallback) {
                            QuickCallClient.finishTrace(requestDetail);
                        }
                    } else {
                        // exception is always set here, because parseResponse either returns a
                        // result or throws.
                        QuickCallClient.recordResult(requestDetail, -41500, ExceptionFormatter.describeThrowable(exception), null);
                        callbackDispatcher.onFailure(exception);
                        if (!dispatchCallback) {
                            QuickCallClient.finishTrace(requestDetail);
                        }
                    }
                    return;
                }
                // A response that arrives after the timeout is recorded with -41601, and its body
                // is closed because nothing else will read it, which lets OkHttp release the
                // connection.
                QuickCallClient.recordResult(requestDetail, -41601, "", null);
                QuickCallClient.this.closeQuietly(response);
                if (currentCall != null && currentCall.request() != null && currentCall.request().url() != null) {
                    Logger.warnFormat("QuickClient", "ignore this onResponse:%s,because has Timeout", currentCall.request().url().toString());
                }
                if (!dispatchCallback) {
                    QuickCallClient.finishTrace(requestDetail);
                }
            }
        });
    }

    /**
     * No timeout and no RequestDetail are used here. The tagged model's shared
     * hasCallbackThisRequest flag decides delivery, so if one model is attached to more than one
     * call, only the first call to finish reaches the callback.
     */
    public <T> void enqueueFastWeb(@Nullable Call call, boolean dispatchCallback, @NonNull QuickCall.ResponseCallback<T> responseCallback) {
        final QuickCall.ResponseCallback<T> callbackDispatcher = dispatchCallback ? new QuickCall.CallbackDispatcher<>(responseCallback, null) : responseCallback;
        call.enqueue(new Callback() {
            @Override
            public void onResponse(@Nullable Call currentCall, @Nullable Response response) {
                IOException exception;
                QuickHttpResult quickHttpResult;
                Type callbackType = QuickCallClient.getCallbackType(responseCallback);
                try {
                    QuickCallClient.peekBodyForRead(response, dispatchCallback);
                    quickHttpResult = QuickCallClient.this.parseResponse(response, $Gson$Types.canonicalize(callbackType));
                    exception = null;
                } catch (IOException ioException) {
                    exception = ioException;
                    quickHttpResult = null;
                }
                FastWebDetailModel fromCall = FastWebRequestMonitor.getFromCall(currentCall);
                // This fresh flag is used when no model is tagged, so in that case the result is
                // always delivered.
                AtomicBoolean hasCallback = new AtomicBoolean(false);
                if (quickHttpResult != null) {
                    if (fromCall != null) {
                        fromCall.callbackTs = SystemClock.elapsedRealtime();
                        fromCall.code = quickHttpResult.getCode();
                        hasCallback = fromCall.hasCallbackThisRequest;
                        quickHttpResult.setFastWebDetail(fromCall);
                    }
                    // The first call to finish marks its report valid, submits it and delivers the
                    // result.
                    if (hasCallback.compareAndSet(false, true)) {
                        if (fromCall != null) {
                            fromCall.isValidReport = true;
                            FastWebRequestMonitor.getInstance().report(fromCall);
                        }
                        callbackDispatcher.onResponse(quickHttpResult);
                        return;
                    }
                    // A later call to finish still reports, marked invalid, and closes the
                    // result's raw response because nobody consumes it.
                    if (fromCall != null) {
                        fromCall.isValidReport = false;
                        FastWebRequestMonitor.getInstance().report(fromCall);
                    }
                    QuickCallClient.this.closeQuietly(quickHttpResult.getRawResponse());
                    return;
                }
                // Parsing failed, so the model gets the exception message, or an empty string,
                // before the same first-finisher check runs.
                if (fromCall != null) {
                    fromCall.callbackTs = SystemClock.elapsedRealtime();
                    fromCall.errorMsg = exception != null ? exception.getMessage() : "";
                    hasCallback = fromCall.hasCallbackThisRequest;
                }
                if (hasCallback.compareAndSet(false, true)) {
                    if (fromCall != null) {
                        fromCall.isValidReport = true;
                        FastWebRequestMonitor.getInstance().report(fromCall);
                    }
                    callbackDispatcher.onFailure(exception);
                    return;
                }
                if (fromCall != null) {
                    fromCall.isValidReport = false;
                    FastWebRequestMonitor.getInstance().report(fromCall);
                }
            }

            @Override
            public void onFailure(@Nullable Call currentCall, @Nullable IOException e) {
                FastWebDetailModel fastWebDetailModel;
                AtomicBoolean hasCallback;
                // With no tagged model, a fresh flag means the failure is always passed on and
                // nothing is reported.
                FastWebDetailModel fromCall = FastWebRequestMonitor.getFromCall(currentCall);
                if (fromCall != null) {
                    fromCall.callbackTs = SystemClock.elapsedRealtime();
                    fromCall.errorMsg = e != null ? e.getMessage() : "";
                    fastWebDetailModel = fromCall;
                    hasCallback = fromCall.hasCallbackThisRequest;
                } else {
                    fastWebDetailModel = fromCall;
                    hasCallback = new AtomicBoolean(false);
                }
                if (hasCallback.compareAndSet(false, true)) {
                    if (fastWebDetailModel != null) {
                        fastWebDetailModel.isValidReport = true;
                        FastWebRequestMonitor.getInstance().report(fastWebDetailModel);
                    }
                    callbackDispatcher.onFailure(e);
                    return;
                }
                if (fastWebDetailModel != null) {
                    fastWebDetailModel.isValidReport = false;
                    FastWebRequestMonitor.getInstance().report(fastWebDetailModel);
                }
            }
        });
    }

    /**
     * A synchronous path with no timeout race. An IOException from execute propagates before any
     * recordResult or finishTrace; a NeedReturnException is only logged, after which the fallback
     * parse runs and the result is recorded and finished as usual.
     */
    @Nullable
    public <T> QuickHttpResult<T> executeSync(@NonNull Call call, @Nullable Type type, @NonNull QuickCall quickCall, @Nullable RequestDetail requestDetail) throws IOException {
        QuickHttpResult quickHttpResult = null;
        startTrace(requestDetail);
        Response response = call.execute();
        try {
            if (!quickCall.isTimedOut()) {
                quickHttpResult = QuickCallBizLogic.getInstance().parseResponse(response, type, quickCall);
            } else {
                Logger.info("QuickClient", " hasTimeout ignore processResponse");
            }
        } catch (NeedReturnException needReturnException) {
            Logger.errorFormat("QuickClient", " execute hit NeedReturnException:%s,url:%s", needReturnException.getMessage(), (response == null || response.request() == null || response.request().url() == null) ? "" : response.request().url().toString());
        }
        if (quickHttpResult == null) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            QuickHttpResult result = parseResponse(response, type);
            if (requestDetail != null) {
                requestDetail.parseCost = SystemClock.elapsedRealtime() - elapsedRealtime;
            }
            recordResult(requestDetail, result != null ? result.getCode() : 0, "", result);
            finishTrace(requestDetail);
            return result;
        }
        recordResult(requestDetail, quickHttpResult.getCode(), "", quickHttpResult);
        finishTrace(requestDetail);
        return quickHttpResult;
    }

    /**
     * Stamps callStartTs itself and reports the model on both success and IOException, rethrowing
     * the IOException afterwards; code -1 is stored only when the result is null, and
     * isValidReport is never set on this path.
     */
    @Nullable
    public <T> QuickHttpResult<T> executeFastWeb(@NonNull Call call, @Nullable Type type) throws IOException {
        final FastWebDetailModel fromCall = FastWebRequestMonitor.getFromCall(call);
        if (fromCall != null) {
            fromCall.callStartTs = SystemClock.elapsedRealtime();
        }
        try {
            QuickHttpResult<T> result = parseResponse(call.execute(), type);
            if (fromCall != null) {
                fromCall.callbackTs = SystemClock.elapsedRealtime();
                fromCall.code = result != null ? result.getCode() : -1;
                if (result != null) {
                    result.setFastWebDetail(fromCall);
                }
                FastWebRequestMonitor.getInstance().report(fromCall);
            }
            return result;
        } catch (IOException ioException) {
            if (fromCall != null) {
                fromCall.callbackTs = SystemClock.elapsedRealtime();
                fromCall.errorMsg = ioException.getMessage();
                FastWebRequestMonitor.getInstance().report(fromCall);
            }
            throw ioException;
        }
    }

    /**
     * Closes only the body and swallows any Throwable; the request URL is logged after a
     * successful close.
     */
    private void closeQuietly(@Nullable Response response) {
        try {
            if (response == null || response.body() == null) {
                return;
            }
            response.body().close();
            if (response.request() != null) {
                Logger.warnFormat("QuickClient", "safeClose:%s", response.request().url());
            }
        } catch (Throwable throwable) {
            Logger.errorFormat("QuickClient", "safeClose:%s", throwable.getMessage());
        }
    }

    /**
     * JSONException and RuntimeException, including the NullPointerException from a null response
     * and Gson errors, are rethrown as IOException; the IllegalArgumentException for
     * QuickHttpResult is raised outside the try and escapes as it is.
     */
    @Nullable
    public QuickHttpResult parseResponse(@Nullable Response response, @Nullable Type type) throws IOException {
        if (type == QuickHttpResult.class) {
            throw new IllegalArgumentException("Can't use generic type of <Response>, maybe you need <okhttp3.Response> ?");
        }
        HashMap<String, Object> extras = new HashMap<>();
        Response rawResponse;
        String errorBody;
        Object body;
        try {
            ResponseBody responseBody = response.body();
            // Keep the real body for the caller, the result only carries its content type and length
            rawResponse = type != ResponseBody.class && type != Response.class
                    ? response.newBuilder().body(new QuickCall.NoContentResponseBody(responseBody.contentType(), responseBody.contentLength())).build()
                    : response;
            // Any non-2xx status reads the whole body into errorBody and leaves body null,
            // whatever the requested type.
            if (!rawResponse.isSuccessful()) {
                errorBody = responseBody.string();
                body = null;
            } else if (type == ResponseBody.class) {
                body = responseBody;
                errorBody = null;
            } else if (type == Response.class) {
                errorBody = null;
                body = rawResponse;
            } else if (type != null && "byte[]".equals(type.toString())) {
                body = responseBody.bytes();
                errorBody = null;
            } else if (rawResponse.code() == 204 || rawResponse.code() == 205 || type == Void.class) {
                responseBody.close();
                body = null;
                errorBody = null;
            } else {
                // Remaining types read the body as text: String keeps it as it is, JSONObject and
                // JSONArray parse with org.json, and anything else goes through Gson; e.g. a 200
                // body {"a":1} requested as JSONObject becomes a JSONObject.
                String content = responseBody.string();
                body = content;
                if (type != String.class) {
                    if (type == JSONObject.class) {
                        body = new JSONObject(content);
                    } else if (type == JSONArray.class) {
                        body = new JSONArray(content);
                    } else {
                        body = gson.fromJson(content, type);
                    }
                }
                errorBody = null;
            }
        } catch (JSONException | RuntimeException exception) {
            throw new IOException(exception);
        }
        // extras is always empty at this point.
        return new QuickHttpResult<>(rawResponse, body, errorBody, null, extras);
    }
}
