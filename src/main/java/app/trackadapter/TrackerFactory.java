/*
 * Supplies tracking objects that do nothing: every reporter method ignores its arguments, every
 * builder setter returns the same builder unchanged, and no call records or sends data. Each
 * create method builds a fresh anonymous instance, and the instances share no state.
 */
package app.trackadapter;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import metrics.EventBuilder;
import metrics.EventReporter;
import track.PmmReporter;
import xmg.mobilebase.core.track.api.IEventTrack;
import xmg.mobilebase.core.track.api.pmm.PMMReportType;
import xmg.mobilebase.core.track.api.pmm.params.ErrorReportParams;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.core.track.api.pmm.params.ReportParams;

public class TrackerFactory implements TrackerProvider {
    @Override
    public PmmReporter createPmmTracker() {
        // A new inert PMM reporter is returned on every call; its report, reportPmm and
        // reportError discard their parameters.
        return new PmmReporter() {
            @Override
            public void report(@NonNull ReportParams report) {

            }

            @Override
            public void reportPmm(@NonNull PmmParams params) {

            }

            // Answers false for every report type and time cost, so a caller that checks it before
            // building a report can skip the work.
            @Override
            public boolean shouldReport(PMMReportType reportType, long timeCost) {
                return false;
            }

            @Override
            public void reportError(@NonNull ErrorReportParams errorReportParams) {

            }
        };
    }

    @Override
    public EventReporter createMetricsReporter() {
        // Each metrics method drops its timestamp and maps; nothing is read from or stored into
        // them.
        return new EventReporter() {
            @Override
            public void reportFloatMetrics(long timestamp, Map<String, String> counters, Map<String, Float> f_params) {

            }

            @Override
            public void reportLongMetrics(long timestamp, Map<String, String> counters, Map<String, String> map, Map<String, Long> l_params) {

            }

            @Override
            public void reportTags(long timestamp, Map<String, String> counters) {

            }
        };
    }

    @Override
    public EventBuilder createCounterBuilder() {
        // Setters return this so chained calls keep working, while build performs no action and
        // the supplied page name, params, count, context and event name are discarded.
        return new EventBuilder() {
            @Override
            public void build() {

            }

            @NonNull
            @Override
            public EventBuilder setPageName(@NonNull String pageName) {
                return this;
            }

            @NonNull
            @Override
            public EventBuilder setPriority(int priority) {
                return this;
            }

            @NonNull
            @Override
            public EventBuilder setParams(@NonNull Map<String, String> params) {
                return this;
            }

            @NonNull
            @Override
            public EventBuilder setCount(int count) {
                return this;
            }

            @NonNull
            @Override
            public EventBuilder setContext(@NonNull Context context) {
                return this;
            }

            @NonNull
            @Override
            public EventBuilder setEventName(@NonNull String eventName) {
                return this;
            }
        };
    }

    @Override
    public IEventTrack createEventTrack() {
        return new IEventTrack() {
            @Override
            public IEventTrack.Builder newBuilder(Context context) {
                // The context argument is ignored and each call creates a new builder instance.
                return new NoOpEventTrackBuilder();
            }
        };
    }

    /**
     * Inner builder whose append, op and reset return itself without keeping the key, value or
     * operation.
     */
    private class NoOpEventTrackBuilder implements IEventTrack.Builder<Object> {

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

        /**
         * Returns a new empty HashMap on each call, so a caller may modify it without affecting
         * later calls.
         */
        @Override
        public Map<String, String> getParams() {
            return new HashMap<>();
        }
    }
}
