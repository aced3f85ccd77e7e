package analytics.report;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.melvetor.bg.base.util.AppStateMonitor;
import com.melvetor.bg.flutterplugin.AppInfoPlugin;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.melvetor.bg.mbasic.report.ReportBuilder;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.config6.AppContext;
import servertime.ServerTimeSync;

/**
 * The user and app events the app reports (AppEventReporter): Dart's logout through the app info
 * plugin is reported as "logout" under "user_event"; the app coming to the foreground and going to
 * the background (the listener the app's start adds to AppStateMonitor) as "app_event".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppEventReporterTest {
    private final List<String> reports = new ArrayList<>();
    private final AppEventReporter reporter = new AppEventReporter();

    /** A report builder that writes each sent report as "type fields". */
    private ReportBuilder builder() {
        Map<String, String> fields = new TreeMap<>();
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            switch (method.getName()) {
                case "withErrorType":
                    fields.put("type", (String) args[0]);
                    break;
                case "putExtra":
                    fields.put((String) args[0], (String) args[1]);
                    break;
                case "send":
                    reports.add(fields.remove("type") + " " + fields);
                    return null;
                default:
            }
            return proxy;
        };
        return (ReportBuilder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ReportBuilder.class}, handler);
    }

    @Before
    public void setUp() {
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        ModuleApi.register(ReportApi.class, (ReportApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ReportApi.class}, (proxy, method, args) ->
                        method.getName().equals("newMarmot") ? builder() : null));
        // the monitor is one per process: let it follow this test's application
        ReflectionHelpers.setField(AppStateMonitor.getInstance(), "initialized", false);
        ReflectionHelpers.setField(AppStateMonitor.getInstance(), "startedCount", 0);
    }

    @After
    public void tearDown() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ModuleApi.class, "registered")).remove(ReportApi.class);
        AppStateMonitor.getInstance().removeListener(reporter);
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(AppStateMonitor.getInstance());
        ReflectionHelpers.setField(AppStateMonitor.getInstance(), "initialized", false);
        ReflectionHelpers.setField(AppStateMonitor.getInstance(), "startedCount", 0);
        ReflectionHelpers.setStaticField(ServerTimeSync.class, "instance", null);
    }

    @Test
    public void foregroundChangesAreReported() {
        AppStateMonitor.getInstance().init(RuntimeEnvironment.getApplication());
        AppStateMonitor.getInstance().addListener(reporter);

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.pause().stop();

        assertEquals("[app_event {action=foreground}, app_event {action=background}]", reports.toString());
    }

    @Test
    public void logoutFromDartIsReported() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        AppInfoPlugin.register(null, engine.getDartExecutor(), null);

        engine.getDartExecutor().dispatchMethodCall("com.xunmeng.tms/flutter_get_app_info", "logout", null,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                    }

                    @Override
                    public void notImplemented() {
                    }
                });

        assertEquals("[user_event {action=logout}]", reports.toString());
    }
}
