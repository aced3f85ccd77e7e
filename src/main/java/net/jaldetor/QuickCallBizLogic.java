/*
 * Routes the networking hooks of a request library to one business delegate, with neutral fallback
 * results when no delegate exists. Callers reach the shared instance through getInstance. Each
 * overridden method asks getDelegate for the delegate and passes its arguments through unchanged.
 * The static delegate is filled either by setDelegate or, on the first getDelegate call, by
 * creating delegateClass through reflection. Both paths lock the same object when reached through
 * the shared instance, and the first delegate stored is kept.
 */
package net.jaldetor;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import connect.RequestDetail;

import app.exp.ExpConfigManager;

import log.Logger;

import xmg.mobilebase.arch.http.api.Options;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickCallErrorCode;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;
import xmg.mobilebase.core.track.api.pmm.params.ErrorReportParams;

import track.EventTracker;

public class QuickCallBizLogic implements QuickCallBizDelegate {

    @NonNull
    private static QuickCallBizLogic instance;

    @Nullable
    private static QuickCallBizDelegate delegate;

    /**
     * Needs an accessible no-argument constructor for newInstance to succeed, and is read only
     * during the first getDelegate call.
     */
    private static Class<? extends QuickCallBizDelegate> delegateClass;

    /**
     * Set to true before the reflective attempt, so reflection runs at most once even if it
     * throws, and later calls skip the lock.
     */
    private static boolean initialized = false;

    @NonNull
    public static QuickCallBizLogic getInstance() {

        // Double-checked creation: the outer test avoids locking once the instance exists, and the
        // inner test stops two racing threads from each building one.
        if (instance == null) {
            synchronized (QuickCallBizLogic.class) {

                if (instance == null) {
                    instance = new QuickCallBizLogic();
                }
            }
        }

        return instance;
    }

    @Override
    @NonNull
    public String getApiDomain(@NonNull QuickCall.RequestHostType type) {
        QuickCallBizDelegate delegate = getDelegate();
        if (delegate != null) {
            return delegate.getApiDomain(type);
        }

        // With no delegate no host is known, so an empty string is returned to keep the non-null
        // contract.
        Logger.errorFormat("QuickCallBizLogic", "getApiDomain occur error,type:%s", type);
        return "";
    }

    @Override
    public boolean isSwitchOn(@NonNull String key, boolean defaultValue) {
        QuickCallBizDelegate delegate = getDelegate();
        if (delegate != null) {
            return delegate.isSwitchOn(key, defaultValue);
        }

        // Without a delegate the caller's own default decides the switch.
        return defaultValue;
    }

    @Override
    @Nullable
    public QuickHttpResult parseResponse(@Nullable Response response, @Nullable Type type, @Nullable QuickCall http) {
        QuickCallBizDelegate delegate = getDelegate();
        if (delegate != null) {
            return delegate.parseResponse(response, type, http);
        }

        // A null result here means no parsed result is available.
        return null;
    }

    @Override
    public void addListener(@Nullable String key, @Nullable RequestDetail requestDetail) {
        QuickCallBizDelegate delegate = getDelegate();
        if (delegate != null) {
            delegate.addListener(key, requestDetail);
        }
    }

    @Override
    public void onEvent(@Nullable Object event) {
        QuickCallBizDelegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onEvent(event);
        }
    }

    @Override
    @Nullable
    public Call createCall(@NonNull Request nextRequest, @NonNull Options options) {
        QuickCallBizDelegate delegate = getDelegate();
        if (delegate != null) {
            return delegate.createCall(nextRequest, options);
        }

        // Callers get null instead of a call whenever no delegate is present.
        return null;
    }

    @Override
    @Nullable
    public Call createAsyncCall(@NonNull Request nextRequest, @NonNull Options options) {
        QuickCallBizDelegate delegate = getDelegate();
        if (delegate != null) {
            return delegate.createAsyncCall(nextRequest, options);
        }

        return null;
    }

    @Override
    public HashMap<String, String> getCommonHeaders() {
        QuickCallBizDelegate delegate = getDelegate();
        if (delegate != null) {
            return delegate.getCommonHeaders();
        }
        return null;
    }

    @Nullable
    public QuickCallBizDelegate getDelegate() {
        if (!initialized) {
            // The start time is taken before locking, so the logged cost also counts time spent
            // waiting for the lock.
            long start = SystemClock.elapsedRealtime();

            synchronized (this) {
                // Rechecked under the lock so only the first thread to enter tries reflection.
                if (!initialized) {
                    initialized = true;

                    try {
                        // A delegate already passed to setDelegate takes priority over reflection,
                        // which runs only when a delegate class is set.
                        if (delegate == null && delegateClass != null) {
                            // Missing or inaccessible constructors, or a throwing constructor, end
                            // up in the catch below and leave the delegate null.
                            QuickCallBizDelegate bizDelegate = delegateClass.newInstance();
                            if (bizDelegate != null) {
                                delegate = bizDelegate;
                                Logger.infoFormat("QuickCallBizLogic","use reflect to create IquickCallBizDelegate,cost:%d", (SystemClock.elapsedRealtime() - start));
                            }
                        }
                    } catch (Throwable e) {
                        // The error report is sent only when this switch is on, while the log line
                        // below is always written.
                        if (ExpConfigManager.getExpProvider().isFlowControl("ab_enable_report_reflect_throwable_for_C_biz", false)) {
                            HashMap<String, String> tags = new HashMap<>();
                            tags.put("scene", "getIquickCallBizDelegate");
                            // getMessage may be null, and that value is stored in the payload
                            // unchanged.
                            tags.put("errorMsg", e.getMessage());
                            ErrorReportParams params = new ErrorReportParams.Builder()
                                    .module(QuickCallErrorCode.BASE_ERROR_CODE)
                                    .errorCode(QuickCallErrorCode.ERROR_CODE_3)
                                    .payload(tags)
                                    .build();
                            EventTracker.getInstance().reportError(params);
                        }

                        Logger.infoFormat("QuickCallBizLogic","getIquickCallBizDelegate e:%s",e.getMessage());
                    }
                }
            }
        }

        // 打印日志：没有设置业务代理，做了降级
        if (delegate == null) {
            // Every forwarding call repeats this warning for as long as no delegate exists.
            Logger.warn("QuickCallBizLogic", "warnning,iquickCallBizDelegate = null");
        }

        return delegate;
    }

    public void setDelegate(@NonNull QuickCallBizDelegate bizDelegate) {
        synchronized (this) {
            // The first delegate wins: a delegate made earlier by reflection also blocks this, and
            // later calls are ignored without a log line.
            if (this.delegate == null) {
                this.delegate = bizDelegate;
                Logger.info("QuickCallBizLogic", "setIquickCallBizDelegate");
            }
        }
    }

}
