package startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.melvetor.bg.pdascan.PdaScanManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import xmg.mobilebase.mmkv.MMKVCompat;

/**
 * The app's start in its main process times its setup steps (StartupTimeMonitor) and reports them
 * once as custom event 90489: each step's time since the application's creation, tagged
 * "applicationOnCreate" when the start finished within 5 s.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartupTimeMonitorTest {
    private final List<Object[]> customReports = new CopyOnWriteArrayList<>();

    /**
     * The timings are kept per process: forget those of an earlier start.
     */
    @Before
    public void setUp() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(StartupTimeMonitor.class, "startTimes")).clear();
        ReflectionHelpers.setStaticField(StartupTimeMonitor.class, "appCreateTime", 0L);
        ReflectionHelpers.setStaticField(StartupTimeMonitor.class, "reported", false);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ReflectionHelpers.setStaticField(MMKVCompat.class, "hasChange", false);
        // the app's own report service, watched
        ReportApi app = ModuleApi.get(ReportApi.class);
        ModuleApi.register(ReportApi.class, (ReportApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ReportApi.class}, (proxy, method, args) -> {
                    if (method.getName().equals("reportCustom")) {
                        customReports.add(args);
                    }
                    try {
                        return method.invoke(app, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }

    @After
    public void tearDown() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ModuleApi.class, "registered")).remove(ReportApi.class);
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
    }

    @Test
    public void appStartReportsItsStepTimesOnce() {
        RuntimeEnvironment.getApplication();

        List<Object[]> startups = new ArrayList<>();
        for (Object[] report : customReports) {
            if (Long.valueOf(90489L).equals(report[0])) {
                startups.add(report);
            }
        }
        assertEquals(1, startups.size());
        Map<?, ?> tags = (Map<?, ?>) startups.get(0)[1];
        assertEquals("applicationOnCreate", tags.get("scene"));
        Map<?, ?> steps = (Map<?, ?>) startups.get(0)[4];
        assertTrue(steps.toString(), steps.containsKey("initKeepAlive") && steps.containsKey("Finish"));
        long finish = (Long) steps.get("Finish");
        assertTrue(steps.toString(), finish >= (Long) steps.get("initKeepAlive") && finish < 5000);

        // once per process
        StartupTimeMonitor.reportStartup();
        assertEquals(1, customReports.stream().filter(r -> Long.valueOf(90489L).equals(r[0])).count());
    }
}
