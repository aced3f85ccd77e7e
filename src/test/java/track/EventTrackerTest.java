/*
 * Registers RecordingProvider with TrackerRegistry by its class, calls three SDK reporting
 * helpers, and then inspects what the provider's trackers received. Error reports and custom PMM
 * events land in REPORTS in call order. Each counter builder the registry asks for adds its own
 * map to COUNTERS, and that builder's setters then fill the map. The static lists are shared by
 * the whole class, so tearDown clears them and unregisters the provider after every test.
 */
package track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config5.ConfigErrorReporter;
import app.tinker.TinkerErrorReporter;
import app.trackadapter.TrackerFactory;
import metrics.EventBuilder;
import tracker.TrackerRegistry;
import upgrade.util2.TrackReportUtils;
import xmg.mobilebase.core.track.api.pmm.PMMReportType;
import xmg.mobilebase.core.track.api.pmm.params.ErrorReportParams;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.core.track.api.pmm.params.ReportParams;

/**
 * The SDKs' reports (error builders, custom PMM events, counter events) reach the trackers of the
 * provider the app registers in TrackerRegistry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventTrackerTest {

    /**
     * Static because the registry gets only the provider class, not an instance the test could
     * hold; the trackers it creates write into these lists.
     */
    static final List<ReportParams> REPORTS = new ArrayList<>();
    /**
     * One map for each createCounterBuilder call, added before any setter runs. A builder that is
     * created but never used still shows up as an empty map.
     */
    static final List<Map<String, String>> COUNTERS = new ArrayList<>();

    /** The app's TrackerFactory with trackers that keep what they get. */
    public static class RecordingProvider extends TrackerFactory {
        @NonNull
        @Override
        public PmmReporter createPmmTracker() {
            // report, reportPmm and reportError all append to REPORTS, so the list keeps the call
            // order across kinds. shouldReport answers true for every type and request id.
            return new PmmReporter() {
                @Override
                public void report(@NonNull ReportParams params) {
                    REPORTS.add(params);
                }

                @Override
                public void reportPmm(@NonNull PmmParams params) {
                    REPORTS.add(params);
                }

                @Override
                public boolean shouldReport(PMMReportType reportType, long requestId) {
                    return true;
                }

                @Override
                public void reportError(@NonNull ErrorReportParams params) {
                    REPORTS.add(params);
                }
            };
        }

        @NonNull
        @Override
        public EventBuilder createCounterBuilder() {
            Map<String, String> event = new HashMap<>();
            COUNTERS.add(event);
            // Each setter writes into the map captured for this builder and returns the same
            // builder for chaining. setContext and setEventName keep nothing, so the event name
            // cannot be checked here. build adds built=true, which shows the chain was finished.
            return new EventBuilder() {
                @Override
                public void build() {
                    event.put("built", "true");
                }

                @NonNull
                @Override
                public EventBuilder setContext(@NonNull Context context) {
                    return this;
                }

                @NonNull
                @Override
                public EventBuilder setCount(int count) {
                    event.put("count", String.valueOf(count));
                    return this;
                }

                @NonNull
                @Override
                public EventBuilder setParams(@NonNull Map<String, String> params) {
                    event.putAll(params);
                    return this;
                }

                @NonNull
                @Override
                public EventBuilder setPriority(int priority) {
                    event.put("priority", String.valueOf(priority));
                    return this;
                }

                @NonNull
                @Override
                public EventBuilder setPageName(@NonNull String pageName) {
                    event.put("page", pageName);
                    return this;
                }

                @NonNull
                @Override
                public EventBuilder setEventName(@NonNull String eventName) {
                    return this;
                }
            };
        }
    }

    @After
    public void tearDown() {
        // Runs after every test, so the next test starts with this provider no longer registered
        // and with empty record lists.
        TrackerRegistry.setImpl(null);
        REPORTS.clear();
        COUNTERS.clear();
    }

    @Test
    public void sdkReportsReachTheRegisteredTrackers() {
        TrackerRegistry.setImpl(RecordingProvider.class);

        // The three calls are an error, a custom event, and a config error counted through the
        // counter builder. So REPORTS should hold two entries and COUNTERS one.
        TinkerErrorReporter.reportError(7, "load failed");
        // Only the id and the tag map given here are checked below.
        TrackReportUtils.reportTrackEvent(10633L, Collections.singletonMap("arch", "arm64"), null, null, null);
        ConfigErrorReporter.reportError(3, "config", null, Collections.singletonMap("k", "v"));

        // Index 0 is the error from the first call and index 1 the event from the second, because
        // the reports arrive in call order before the assertions run.
        assertEquals(2, REPORTS.size());
        ErrorReportParams error = (ErrorReportParams) REPORTS.get(0);
        // The error comes under a fixed id, with the code among its tags and the message among its
        // extras, plus a patchVersion extra that the reporter adds.
        assertEquals("30079", error.getIdRawValue());
        assertEquals("7", error.getTags().get("errorCode"));
        assertEquals("load failed", error.getExtras().get("error_msg"));
        assertTrue(error.getExtras().containsKey("patchVersion"));
        PmmParams event = (PmmParams) REPORTS.get(1);
        assertEquals("10633", event.getIdRawValue());
        assertEquals("arm64", event.getTags().get("arch"));

        // The config error goes through the counter path only: its page, count and extra params
        // are copied onto the single counter map, along with the priority shown.
        assertEquals(1, COUNTERS.size());
        Map<String, String> counter = COUNTERS.get(0);
        assertEquals("30504", counter.get("priority"));
        assertEquals("3", counter.get("count"));
        assertEquals("config", counter.get("page"));
        assertEquals("v", counter.get("k"));
        assertEquals("true", counter.get("built"));
    }
}
