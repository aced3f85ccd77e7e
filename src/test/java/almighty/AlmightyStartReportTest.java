package almighty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import almighty.ai.AiDetector;
import almighty.client.AlmightyClientManager;
import almighty.host.AlmightyInit;
import almighty.impl.AlmightyMMKVStorage;
import almighty.puppet.AlmightyPuppetImpl;
import metrics2.MetricsSink;
import xmg.mobilebase.almighty.AlmightyInstance;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * The AI container's start as the app triggers it (AlmightyInitializer at set-up, then the puppet's
 * ensureStarted on first OCR use): every module's start goes through the base module's lifecycle,
 * and its outcome reaches the metrics sink the app hands in - the launch count, the start time of
 * the AI plugin, and the failed start of the empty container dispatcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlmightyStartReportTest {

    private final List<String> records = new ArrayList<>();

    /** A fresh process for the container: no puppet, host, started flags or sink of earlier tests. */
    @Before
    @After
    public void resetContainer() {
        for (String field : new String[]{"puppet", "puppetClass"}) {
            ReflectionHelpers.setStaticField(AlmightyInit.class, field, null);
        }
        ReflectionHelpers.setStaticField(AlmightyInit.class, "setupDone", false);
        ReflectionHelpers.setStaticField(AlmightyInit.class, "started", false);
        ReflectionHelpers.setStaticField(AlmightyPuppetImpl.class, "setupDone", false);
        ReflectionHelpers.setStaticField(AlmightyInstance.class, "started", false);
        for (String field : new String[]{"client", "initDelegate", "ipcClient", "eventChannel"}) {
            ReflectionHelpers.setStaticField(AlmightyClientManager.class, field, null);
        }
        ReflectionHelpers.setStaticField(AiDetector.class, "detectorClass", null);
        MetricsSink.setInstance(null);
    }

    @Test
    public void startOfModulesIsReportedToMetricsSink() {
        Application app = RuntimeEnvironment.getApplication();
        Foundation.init(app, () -> "device-1");
        MMKV.initialize(app.getFilesDir().getAbsolutePath() + "/mmkv", null);
        assertTrue(AlmightyInitializer.getInstance().init(app, new AlmightyMMKVStorage(MMKV.mmkvWithID("almighty_report")),
                new MetricsSink() {
                    @Override
                    public void recordTimings(long groupId, long firstValue, long secondValue) {
                        records.add("count " + groupId + " " + firstValue + " " + secondValue);
                    }

                    @Override
                    public void recordCounters(long groupId, long firstValue, long secondValue) {
                        records.add("daily " + groupId + " " + firstValue);
                    }

                    @Override
                    public void recordFloatMetrics(long groupId, Map<String, String> tags, Map<String, String> extras, Map<String, Float> floatValues) {
                        records.add("float " + groupId + " " + tags.get("ModuleId") + " " + tags.get("EventId") + " " + floatValues.keySet());
                    }

                    @Override
                    public void recordLongMetrics(long groupId, Map<String, String> tags, Map<String, String> extras, Map<String, Long> longValues) {
                        records.add("long " + groupId + " " + extras.get("ModuleId") + " " + longValues.get("EventId"));
                    }

                    @Override
                    public void recordMixedMetrics(long groupId, Map<String, String> tags, Map<String, String> extras, Map<String, Float> floatValues, Map<String, Long> longValues) {
                        records.add("mixed " + groupId);
                    }

                    @Override
                    public void recordEvent(long groupId, Map<String, String> tags, Map<String, String> extras) {
                        records.add("event " + groupId);
                    }
                }, null, null));
        assertTrue(records.isEmpty());

        assertTrue(AlmightyPuppetImpl.getInstance().ensureStarted());
        assertTrue(AlmightyPuppetImpl.getInstance().isEnabled());
        assertTrue(records.toString(), records.contains("count 90487 601 1"));
        assertTrue(records.toString(), records.contains("long 10208 EmptyAlmightyContainerManager 33"));
        assertTrue(records.toString(), records.contains("float 10208 AlmightyAiPlugin 32 [AvailableTime, StartTime]")
                || records.contains("float 10208 AlmightyAiPlugin 32 [StartTime, AvailableTime]"));
        assertEquals(records.toString(), 3, records.size());

        // Started once: a second use reports nothing more.
        assertTrue(AlmightyPuppetImpl.getInstance().ensureStarted());
        assertEquals(3, records.size());
    }
}
