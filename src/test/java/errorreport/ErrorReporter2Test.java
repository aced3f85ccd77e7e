package errorreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melvetor.bg.app.provider.TmsReportInfoProvider;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.config6.AppContext;
import dispatch.EventDispatcher2;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.event.annotation.PriorityDef;
import xmg.mobilebase.event.config.EventConfigManager;
import xmg.mobilebase.event.entity.Event;

/**
 * The tracking SDK's own errors, as the report service sets the SDK up (ErrorReporter2 is its error
 * receiver): an event that has no URL to go to is dropped and reported as custom error 100022/12
 * with the SDK's code 104 and the event in the extras.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorReporter2Test {
    private final BlockingQueue<Object[]> errors = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        Foundation.init(app, () -> "device-1");
        // the SDK keeps the error receiver it made first
        ReflectionHelpers.setField(EventConfigManager.getInstance(), "errorDelegate", null);
        ModuleApi.get(ReportApi.class).init(new TmsReportInfoProvider());
        ModuleApi.register(ReportApi.class, (ReportApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ReportApi.class}, (proxy, method, args) -> {
                    if (method.getName().equals("reportCustomError")) {
                        errors.add(args);
                    }
                    return null;
                }));
    }

    @After
    public void tearDown() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ModuleApi.class, "registered")).remove(ReportApi.class);
    }

    @Test
    public void eventWithoutUrlIsReportedAsSdkError() throws Exception {
        Map<String, String> data = Collections.singletonMap("op", "click");

        EventDispatcher2.getInstance().dispatch(null, PriorityDef.NORMAL, new Event(data, false, true, new HashMap<>()));

        Object[] error = errors.poll(5, TimeUnit.SECONDS);
        assertNotNull("no error reported", error);
        assertEquals(100022, error[0]);
        assertEquals(12, error[1]);
        assertEquals("104", error[2]);
        Map<?, ?> extras = (Map<?, ?>) error[4];
        assertTrue(String.valueOf(extras), String.valueOf(extras.get("event")).contains("click"));
    }
}
