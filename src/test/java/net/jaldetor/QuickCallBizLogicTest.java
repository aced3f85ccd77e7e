package net.jaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.melvetor.bg.mbasic.network.model.CallCheckConfig;
import com.melvetor.bg.mbasic.network.model.UnSupportRequestException;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.config2.AbTestClient;
import app.config6.AppContext;
import app.exp.ExpConfigManager;
import app.netfilter.UrlChecker;
import app.netmonitor.NetworkConfig;
import app.netmonitor.NetworkConfigManager;
import app.network4.QuickCallSetup;
import app.trackadapter.TrackerProvider;
import exp.ExpService;
import track.PmmReporter;
import tracker.TrackerRegistry;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;

/**
 * QuickCall's business hooks as the app's start installs them (QuickCallSetup hands
 * QuickCallBizLogic its delegate): every QuickCall then runs as the app's own call, so it goes
 * out with the app's common headers, and a host off the call-check white list is refused before
 * anything is sent. Before the hooks are installed there is no delegate, and that is no failure
 * to report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuickCallBizLogicTest {
    private HttpServer server;
    private Object savedDelegate;
    private final AtomicReference<String> seenAppName = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        Foundation.init(RuntimeEnvironment.getApplication(), () -> "device-1");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seenAppName.set(exchange.getRequestHeaders().getFirst("p-appname"));
            byte[] body = "\"ok\"".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        CallCheckConfig check = new CallCheckConfig();
        check.ipWhiteList = Collections.singletonList("127.0.0.1");
        NetworkConfig config = (NetworkConfig) Proxy.newProxyInstance(NetworkConfig.class.getClassLoader(),
                new Class<?>[]{NetworkConfig.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getCallCheckConfig": return check;
                        case "getCommonHeaders": return Collections.singletonMap("p-appname", "cpgapp");
                        case "getConnectTimeout": case "getReadTimeout": case "getWriteTimeout": return 10;
                        default:
                            Class<?> type = method.getReturnType();
                            if (type == boolean.class) return false;
                            if (type == int.class) return 0;
                            if (type == long.class) return 0L;
                            return type == List.class ? Collections.emptyList() : null;
                    }
                });
        NetworkConfigManager.getInstance().setConfig(config);
        UrlChecker.init(config);
        // the hooks are one per process: an earlier app start (or none) may have set them
        savedDelegate = ReflectionHelpers.getStaticField(QuickCallBizLogic.class, "delegate");
        ReflectionHelpers.setStaticField(QuickCallBizLogic.class, "delegate", null);
        new QuickCallSetup(config);
    }

    @After
    public void tearDown() {
        server.stop(0);
        ReflectionHelpers.setStaticField(QuickCallBizLogic.class, "delegate", savedDelegate);
    }

    @Test
    public void quickCallsRunAsTheAppsOwnCalls() throws Exception {
        String local = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/order/list";
        QuickHttpResult<String> result = QuickCall.newBuilder(local).build().execute(String.class);
        assertEquals(200, result.getCode());
        assertEquals("cpgapp", seenAppName.get());

        try {
            QuickCall.newBuilder("http://192.0.2.7/api/order/list").build().execute(String.class);
            fail("a call off the white list went out");
        } catch (UnSupportRequestException expected) {
            assertTrue(expected.getMessage().contains("unsupported Host"));
        }
    }

    @Test
    public void noDelegateYetIsNoFailureToReport() {
        // the switch that reports a failed delegate creation is on; error reports are kept
        AbTestClient on = (AbTestClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{AbTestClient.class}, (p, m, a) -> m.getReturnType() == boolean.class ? true : null);
        Object manager = ReflectionHelpers.callStaticMethod(ExpConfigManager.class, "getInstance");
        Object savedExp = ReflectionHelpers.getField(manager, "expConfig");
        ReflectionHelpers.setField(manager, "expConfig", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ExpService.class}, (p, m, a) -> "getExpClient".equals(m.getName()) ? on : null));
        List<Object> errors = new ArrayList<>();
        PmmReporter pmm = (PmmReporter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{PmmReporter.class}, (p, m, a) -> {
                    if ("reportError".equals(m.getName())) errors.add(a[0]);
                    return m.getReturnType() == boolean.class ? false : null;
                });
        Object savedTracker = ReflectionHelpers.getStaticField(TrackerRegistry.class, "provider");
        ReflectionHelpers.setStaticField(TrackerRegistry.class, "provider", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{TrackerProvider.class}, (p, m, a) -> "createPmmTracker".equals(m.getName()) ? pmm : null));
        boolean savedInitialized = ReflectionHelpers.getStaticField(QuickCallBizLogic.class, "initialized");
        ReflectionHelpers.setStaticField(QuickCallBizLogic.class, "delegate", null);
        ReflectionHelpers.setStaticField(QuickCallBizLogic.class, "initialized", false);
        try {
            assertNull(QuickCallBizLogic.getInstance().getDelegate());
        } finally {
            ReflectionHelpers.setStaticField(QuickCallBizLogic.class, "initialized", savedInitialized);
            ReflectionHelpers.setStaticField(TrackerRegistry.class, "provider", savedTracker);
            ReflectionHelpers.setField(manager, "expConfig", savedExp);
        }
        assertTrue(errors.isEmpty());
    }
}
