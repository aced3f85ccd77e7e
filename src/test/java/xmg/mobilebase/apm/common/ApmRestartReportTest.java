package xmg.mobilebase.apm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.XmgActivityThread;
import android.os.Looper;

import com.melvetor.bg.api.apm.ApmApi;
import com.melvetor.bg.app.provider.FlutterProvider;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config6.AppContext;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * The restart report of the APM start (ApmApi.initPapm): a start that comes within 30 s of a run
 * of quick starts (the start times the last runs left in the APM store) goes to the app's report
 * sink with the length of that run, counted back while the gaps stay under 30 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApmRestartReportTest {
    private final List<Map<String, String>> reported = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        XmgActivityThread.setApplication(app);
        Foundation.init(app, () -> "device-1");
        // a device gives the process a pid (Robolectric's is 0)
        ShadowProcess.setPid(4321);
        // the APM state is one per process: other tests' starts left their stores and start times
        ReflectionHelpers.<Map<?, ?>>getStaticField(JsonSharedPreferences.class, "instances").clear();
        ReflectionHelpers.setField(ApmManager.getInstance(), "processStartTimes", null);
        ModuleApi.register(ReportApi.class, (ReportApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ReportApi.class}, (proxy, method, args) -> {
                    if (method.getName().equals("reportCustom") && args[2] instanceof Map) {
                        reported.add((Map<String, String>) args[2]);
                    }
                    return null;
                }));
    }

    @After
    public void tearDown() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(ModuleApi.class, "registered").remove(ReportApi.class);
    }

    @Test
    public void quickRestartIsReportedWithItsRunLength() throws Exception {
        long now = System.currentTimeMillis();
        // the last runs started 50 s, 20 s and 5 s ago: only the last two gaps are under 30 s
        File papm = new File(RuntimeEnvironment.getApplication().getFilesDir(), "papm");
        papm.mkdirs();
        String times = "[" + (now - 50000) + "," + (now - 20000) + "," + (now - 5000) + "]";
        Files.write(new File(papm, "papm_main_sp").toPath(),
                ("{\"process_last_start_time_1250\":\"" + times + "\"}").getBytes());

        ModuleApi.get(ApmApi.class).initPapm(new FlutterProvider());
        // the main thread's reports run after the app's start returned, when the init task has
        // read the start times
        for (int i = 0; i < 100 && ApmManager.getInstance().getProcessStartTimes() == null; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> restart = null;
        for (int i = 0; i < 100 && restart == null; i++) {
            Thread.sleep(50);
            restart = reported.stream().filter(m -> m.containsKey("continueCount")).findFirst().orElse(null);
        }
        assertNotNull(restart);
        assertEquals("2", restart.get("continueCount"));
    }
}
