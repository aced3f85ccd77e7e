package track;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.trackadapter.TrackerProvider;
import log.Logger;
import metrics.EventBuilder;
import tracker.TrackerRegistry;
import xmg.mobilebase.core.track.api.IEventTrack;
import xmg.mobilebase.core.track.api.pmm.PMMReportType;
import xmg.mobilebase.core.track.api.pmm.params.ApiReportParams;
import xmg.mobilebase.core.track.api.pmm.params.ErrorReportParams;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.core.track.api.pmm.params.PmmRequestParams;
import xmg.mobilebase.core.track.api.pmm.params.ReportParams;

/**
 * The SDKs' tracking facade. Every report goes to the trackers of the provider the app registered
 * in TrackerRegistry (PMM reports, counter events, event track); while none is registered the
 * reports are dropped and a warning is logged.
 */
public final class EventTracker {
    private static final String TAG = "EventTracker";
    private static final EventTracker INSTANCE = new EventTracker();
    private static final Dropped DROPPED = new Dropped();

    private EventTracker() {
    }

    @NonNull
    public static EventTracker getInstance() {
        return INSTANCE;
    }

    /**
     * The PMM tracker of the registered provider.
     */
    @NonNull
    public static PmmReporter pmm() {
        TrackerProvider provider = TrackerRegistry.get();
        return provider != null ? provider.createPmmTracker() : DROPPED;
    }

    /**
     * A counter event (priority, count, page and event name, params), sent by its build().
     */
    @NonNull
    public static EventBuilder newEvent() {
        TrackerProvider provider = TrackerRegistry.get();
        return provider != null ? provider.createCounterBuilder() : DROPPED;
    }

    /**
     * An event-track request: give it the context and operation, then prepare() hands out the
     * builder whose track() sends it.
     */
    @NonNull
    public static EventRequest event() {
        return new EventRequest();
    }

    /**
     * An error report: module, error code, message and payload, sent by track().
     */
    @NonNull
    public static ErrorEvent newBuilder() {
        return new ErrorEvent();
    }

    @NonNull
    public static ErrorEvent builder() {
        return new ErrorEvent();
    }

    /**
     * An error report with the given error code; its params go into the payload.
     */
    @NonNull
    public static ErrorEvent create(int errorCode) {
        return new ErrorEvent().errorCode(errorCode);
    }

    /**
     * An error report named by its message; its params go into the payload.
     */
    @NonNull
    public static ErrorEvent named(@NonNull String name) {
        return new ErrorEvent().errorMsg(name);
    }

    @NonNull
    public static ErrorEvent event(@NonNull String name) {
        return named(name);
    }

    public void report(@NonNull ReportParams params) {
        pmm().report(params);
    }

    /**
     * A custom report of the group: tags, string fields and long values.
     */
    public void report(long groupId, @Nullable Map<String, String> tags, @Nullable Map<String, String> fields,
        @Nullable Map<String, Long> longValues) {
        pmm().reportPmm(new PmmParams.PmmParamsBuilder()
            .groupId(groupId)
            .tags(tags)
            .stringFields(fields)
            .longFields(longValues)
            .build());
    }

    public void reportError(@NonNull ErrorReportParams params) {
        pmm().reportError(params);
    }

    public void track(@NonNull PmmParams params) {
        pmm().reportPmm(params);
    }

    public void track(@NonNull ErrorReportParams params) {
        reportError(params);
    }

    /**
     * A custom report of the event id with the params as its tags.
     */
    public void track(long eventId, @Nullable Map<String, String> params) {
        track(new PmmParams.PmmParamsBuilder().groupId(eventId).tags(params).build());
    }

    public void trackPmm(@NonNull PmmParams params) {
        track(params);
    }

    public void trackCustom(@NonNull PmmParams params) {
        track(params);
    }

    /**
     * An API report of one request: url, method, code, the kind of request as sub code, the total
     * time, and the sent and received sizes as the two extra values.
     */
    public void trackRequest(@NonNull PmmRequestParams params) {
        report(new ApiReportParams.Builder()
            .setGroup(params.getUrl())
            .setMethod(params.getMethod())
            .setCode(params.getCode())
            .setSubCode(params.getRequestType())
            .setCostTime(params.getTotalCost())
            .setExtraLong1(params.getSendSize())
            .setExtraLong2(params.getReceiveSize())
            .build());
    }

    public static final class EventRequest {
        private Context context;
        private IEventTrack.Op op;

        private EventRequest() {
        }

        @NonNull
        public EventRequest withContext(@NonNull Context context) {
            this.context = context;
            return this;
        }

        @NonNull
        public EventRequest op(@NonNull IEventTrack.Op op) {
            this.op = op;
            return this;
        }

        @NonNull
        public IEventTrack.Builder prepare() {
            TrackerProvider provider = TrackerRegistry.get();
            IEventTrack eventTrack = provider != null ? provider.createEventTrack() : DROPPED;
            IEventTrack.Builder builder = eventTrack.newBuilder(context);
            if (op != null) {
                builder.op(op);
            }
            return builder;
        }
    }

    public static final class ErrorEvent {
        private final ErrorReportParams.Builder builder = new ErrorReportParams.Builder();
        private final List<String> params = new ArrayList<>();

        private ErrorEvent() {
        }

        @NonNull
        public ErrorEvent module(int module) {
            builder.module(module);
            return this;
        }

        @NonNull
        public ErrorEvent errorCode(int errorCode) {
            builder.errorCode(errorCode);
            return this;
        }

        @NonNull
        public ErrorEvent errorMsg(@Nullable String errorMsg) {
            builder.errorMsg(errorMsg);
            return this;
        }

        @NonNull
        public ErrorEvent payload(@Nullable Map<String, String> payload) {
            builder.payload(payload);
            return this;
        }

        @NonNull
        public ErrorEvent addParam(@Nullable String param) {
            params.add(param);
            return this;
        }

        @NonNull
        public ErrorEvent extra(@Nullable String param) {
            return addParam(param);
        }

        public void track() {
            if (!params.isEmpty()) {
                builder.putPayload("params", TextUtils.join(",", params));
            }
            getInstance().reportError(builder.build());
        }

        public void report() {
            track();
        }

        public void send() {
            track();
        }
    }

    /**
     * Stands for each tracker while no provider is registered: takes the report and drops it.
     */
    private static final class Dropped implements PmmReporter, EventBuilder, IEventTrack, IEventTrack.Builder<Object> {

        private static void drop(String what) {
            Logger.w(TAG, "no tracker provider registered, dropped %s", what);
        }

        @Override
        public void report(@NonNull ReportParams params) {
            drop(params.getReportType() + "#" + params.getIdRawValue());
        }

        @Override
        public void reportPmm(@NonNull PmmParams params) {
            report(params);
        }

        @Override
        public boolean shouldReport(PMMReportType reportType, long requestId) {
            return false;
        }

        @Override
        public void reportError(@NonNull ErrorReportParams params) {
            report(params);
        }

        @Override
        public void build() {
            drop("counter event");
        }

        @NonNull
        @Override
        public EventBuilder setContext(@NonNull Context context) {
            return this;
        }

        @NonNull
        @Override
        public EventBuilder setCount(int count) {
            return this;
        }

        @NonNull
        @Override
        public EventBuilder setParams(@NonNull Map<String, String> params) {
            return this;
        }

        @NonNull
        @Override
        public EventBuilder setPriority(int priority) {
            return this;
        }

        @NonNull
        @Override
        public EventBuilder setPageName(@NonNull String pageName) {
            return this;
        }

        @NonNull
        @Override
        public EventBuilder setEventName(@NonNull String eventName) {
            return this;
        }

        @Override
        public IEventTrack.Builder newBuilder(Context context) {
            return this;
        }

        @Override
        public IEventTrack.Builder append(String key, int value) {
            return this;
        }

        @Override
        public IEventTrack.Builder append(String key, String value) {
            return this;
        }

        @Override
        public IEventTrack.Builder op(IEventTrack.Op op) {
            return this;
        }

        @Override
        public IEventTrack.Builder reset() {
            return this;
        }

        @Override
        public Map<String, String> getParams() {
            return Collections.emptyMap();
        }

        @Override
        public void track() {
            drop("event");
        }
    }
}
