package com.melvetor.bg.mbasic.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.domain.Env;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config5.DefaultRemoteConfig;
import net.jaldetor.OkHttpClientHolder;
import net.jaldetor.QuickCallBizLogic;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.mmkv.Initializer;
import xmg.mobilebase.mmkv.MMKVCompat;

/**
 * RemoteConfigApi as the app starts it: init hands the engine the app's source, the engine asks
 * the AB service named by the domain table (this machine) with the app's numbers and answers the
 * switches through isFlowControl.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteConfigApiTest {
    private HttpServer server;
    private OkHttpClient original;
    private final List<String> hosts = new CopyOnWriteArrayList<>();
    private final List<String> bodies = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        MMKVCompat.init(app, app.getPackageName(), true, false, false, new Initializer() {
            @Override
            public void loadSo(String name) {
            }

            @Override
            public boolean isReady() {
                return true;
            }
        });
        Foundation.init(RuntimeEnvironment.getApplication(), () -> "device-1");
        // an app started by an earlier test of this sandbox has registered its own domain service
        // and its network stack for QuickCall
        Field registered = ModuleApi.class.getDeclaredField("registered");
        registered.setAccessible(true);
        ((Map<?, ?>) registered.get(null)).remove(DomainApi.class);
        ReflectionHelpers.setStaticField(QuickCallBizLogic.class, "delegate", null);
        ReflectionHelpers.setStaticField(QuickCallBizLogic.class, "delegateClass", null);
        ModuleApi.get(DomainApi.class).init(app, 1);
        // the engine's reports go nowhere here
        ModuleApi.register(ReportApi.class, (ReportApi) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{ReportApi.class}, (proxy, method, args) -> null));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String json = "{}";
            if (exchange.getRequestURI().getPath().equals("/api/app/v2/abtest")) {
                hosts.add(exchange.getRequestHeaders().getFirst("X-Asked-Host"));
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                json = "{\"ab_ver\":9,\"digest\":\"d9\",\"abs\":[{\"k\":\"ab_app_switch\",\"v\":true,\"t\":1}]}";
            }
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // the https hosts the app's source names are served by the local server
        final int port = server.getAddress().getPort();
        OkHttpClientHolder holder = OkHttpClientHolder.getInstance();
        Field client = OkHttpClientHolder.class.getDeclaredField("okHttpClient");
        client.setAccessible(true);
        original = (OkHttpClient) client.get(holder);
        OkHttpClient local = original.newBuilder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
            return chain.proceed(chain.request().newBuilder().url(url)
                    .header("X-Asked-Host", chain.request().url().host()).build());
        }).build();
        client.set(holder, local);
        forgetEngine();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        Field client = OkHttpClientHolder.class.getDeclaredField("okHttpClient");
        client.setAccessible(true);
        client.set(OkHttpClientHolder.getInstance(), original);
        forgetEngine();
        RemoteConfig.setProvider(new DefaultRemoteConfig());
        Field registered = ModuleApi.class.getDeclaredField("registered");
        registered.setAccessible(true);
        ((Map<?, ?>) registered.get(null)).remove(ReportApi.class);
        ModuleApi.get(DomainApi.class).destroy();
        ModuleApi.get(DomainApi.class).setCurrentEnv(Env.PROC);
    }

    /**
     * The engine is one per process: other tests may have built it with their own source.
     */
    private static void forgetEngine() throws Exception {
        Field instance = RemoteConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void initStartsEngineWithAppSourceAndAnswersSwitches() throws Exception {
        RemoteConfigApi api = ModuleApi.get(RemoteConfigApi.class);
        assertFalse(api.isFlowControl("ab_app_switch", false));

        Map<String, String> properties = new HashMap<>();
        properties.put("remoteConfigAppNumber", "19602");
        properties.put("mangoConfigAppNumber", "196");
        properties.put("abtestAppKey", "cpg_Android");
        properties.put("reportGroupId", "93");
        api.init(properties);
        assertTrue(RemoteConfig.getProvider() instanceof AppConfigSource);

        for (int i = 0; i < 200 && !api.isFlowControl("ab_app_switch", false); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(api.isFlowControl("ab_app_switch", false));
        // asked at the AB host the domain table gives, with the app's AB number
        assertEquals(ModuleApi.get(DomainApi.class).getDomain(DomainType.CONFIG_AB), hosts.get(0));
        assertTrue(bodies.get(0), bodies.get(0).contains("\"app_number\":\"19602\""));
    }
}
