package xmg.mobilebase.apm.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.XmgActivityThread;
import android.os.Looper;

import com.melvetor.bg.api.apm.ApmApi;
import com.melvetor.bg.app.provider.FlutterProvider;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import app.config6.AppContext;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * The APM start as the app runs it (ApmApi.initPapm): the main process's cold start goes to the
 * app's report sink with launch type 0; a start within 10 s of the last report is not reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApmStartReportTest {

    private static int count(String tag, String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            n += item.msg.contains(text) ? 1 : 0;
        }
        return n;
    }

    private static void startAndWaitFor(String text) throws InterruptedException {
        ModuleApi.get(ApmApi.class).initPapm(new FlutterProvider());
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && count("Papm.ColdStart", text) == 0; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * The APM stores are kept per process; other tests' starts wrote their report times there.
     */
    @Before
    public void forgetStores() throws Exception {
        java.lang.reflect.Field instances = JsonSharedPreferences.class.getDeclaredField("instances");
        instances.setAccessible(true);
        ((java.util.Map<?, ?>) instances.get(null)).clear();
    }

    @Test
    public void coldStartIsReportedOnceInTenSeconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        XmgActivityThread.setApplication(app);
        Foundation.init(app, () -> "device-1");

        startAndWaitFor("reportUsageInfo");
        startAndWaitFor("too frequent");

        assertEquals(1, count("Papm.ColdStart", "reportUsageInfo"));
        assertEquals(1, count("Papm.ColdStart", "too frequent"));
        assertEquals(1, count("ApmApiImpl", "launch_type=0"));
    }
}
