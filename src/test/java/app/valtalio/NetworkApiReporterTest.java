package app.valtalio;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.netmonitor.HttpCallLog;
import app.netmonitor.HttpLogFilter;

/**
 * The API metrics of the app's HTTP calls (as its logging interceptor hands each call log over): a
 * call the filter keeps is reported with its code, connection type, resolved IP, sizes and costs;
 * a call without a response is reported with the filter's error code, as mobile and with no body;
 * a call the filter leaves out is not reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkApiReporterTest {

    @After
    public void tearDown() {
        Map<?, ?> registered = ReflectionHelpers.getStaticField(ModuleApi.class, "registered");
        registered.remove(ReportApi.class);
        registered.remove(RemoteConfigApi.class);
    }

    private static HttpCallLog call(String url) {
        HttpCallLog log = new HttpCallLog(url).setDuration(55);
        log.getRequest().setMethod("POST").setContentLength(30);
        return log;
    }

    @Test
    public void keptCallsAreReportedWithTheirFigures() throws Exception {
        List<String> reports = new CopyOnWriteArrayList<>();
        ModuleApi.register(ReportApi.class, (ReportApi) Proxy.newProxyInstance(ReportApi.class.getClassLoader(),
                new Class<?>[]{ReportApi.class}, (proxy, method, args) -> {
                    if ("reportApiV2".equals(method.getName())) {
                        reports.add(Arrays.toString(args));
                    }
                    return null;
                }));
        ModuleApi.register(RemoteConfigApi.class, (RemoteConfigApi) Proxy.newProxyInstance(
                RemoteConfigApi.class.getClassLoader(), new Class<?>[]{RemoteConfigApi.class},
                (proxy, method, args) -> args[1]));
        HttpLogFilter filter = new HttpLogFilter() {
            @Override
            public boolean shouldSkip(HttpCallLog callLog) {
                return true;
            }

            @Override
            public int getPriority(HttpCallLog callLog) {
                return -1003;
            }

            @Override
            public boolean isExcluded(String url) {
                return url.contains("/api/");
            }
        };

        HttpCallLog ok = call("http://127.0.0.1/api/order");
        ok.getResponse().setHttpCode(200).setContentLength(120).setConnectType(3);
        ok.setCostDetail(new HttpCallLog.CostDetail(20, 10, 0, 0, 0));
        NetworkApiReporter.reportApi(ok, filter);

        HttpCallLog failed = call("http://127.0.0.1/api/pay");
        failed.getResponse().setContentLength(99).setConnectType(3);
        NetworkApiReporter.reportApi(failed, filter);
        NetworkApiReporter.reportApi(call("http://127.0.0.1/static/a.png"), filter);

        // from the main thread the report (it resolves the host) runs in the background
        for (int i = 0; i < 300 && reports.size() < 2; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        reports.sort(null);
        assertEquals(Arrays.asList(
                "[http://127.0.0.1/api/order, POST, 200, 3, 127.0.0.1, 30, 120, 55, 20, 10]",
                "[http://127.0.0.1/api/pay, POST, -1003, 1, 127.0.0.1, 30, 0, 55, null, null]"), reports);
        assertEquals(-1003, failed.getResponse().getHttpCode());
    }
}
