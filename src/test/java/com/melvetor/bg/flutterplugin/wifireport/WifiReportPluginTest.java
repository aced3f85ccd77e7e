package com.melvetor.bg.flutterplugin.wifireport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.helper.network.AppContextHolder;
import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.pdascan.PdaScanManager;
import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import app.wifi.WifiScanManager;
import xmg.mobilebase.mmkv.MMKVCompat;

/**
 * Dart asks for a Wi-Fi report on a PDA of the China region: the next scan's access points are
 * posted with the business type and the logged-in user's organisation.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiReportPluginTest {

    private FlutterMainActivity host;
    private HttpServer server;
    private Object appDomains;
    private final BlockingQueue<String> posted = new ArrayBlockingQueue<>(4);

    @Before
    public void setUp() throws Exception {
        // free storage (the stores open read-only without it), then the app starts
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ReflectionHelpers.setStaticField(MMKVCompat.class, "hasChange", false);
        RuntimeEnvironment.getApplication();
        // the scanner is one per process: an earlier one listens on an earlier application
        ReflectionHelpers.setStaticField(WifiScanManager.class, "instance", null);
        ShadowSystemProperties.override("ro.product.pda", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bg-adorn/app/api/wms/position/report", exchange -> {
            posted.add(exchange.getRequestHeaders().getFirst("orgId") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        String api = "http://127.0.0.1:" + server.getAddress().getPort();
        appDomains = ReflectionHelpers.getField(DomainManager.getInstance(), "delegate");
        DomainManager.getInstance().setDelegate((AppContextHolder) Proxy.newProxyInstance(
                AppContextHolder.class.getClassLoader(), new Class<?>[]{AppContextHolder.class},
                (proxy, method, args) -> method.getReturnType() == String.class ? api : null));
        host = Robolectric.buildActivity(FlutterMainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        call("com.xunmeng.tms/flutter_key_store", "remove", store(null));
        server.stop(0);
        DomainManager.getInstance().setDelegate((AppContextHolder) appDomains);
        ShadowSystemProperties.reset();
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WifiScanManager.class, "instance", null);
    }

    private static Map<String, Object> store(String value) {
        Map<String, Object> args = new HashMap<>();
        args.put("moduleId", "tms_common");
        args.put("key", "userPersistKey");
        args.put("value", value);
        return args;
    }

    private Object call(String channel, String method, Object args) {
        Object[] answer = new Object[1];
        host.getFlutterEngine().getDartExecutor().dispatchMethodCall(channel, method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = errorCode;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void nextScanIsPostedWithTheBusinessAndOrganisation() throws Exception {
        call("com.xunmeng.tms/flutter_key_store", "putString",
                store("{\"uid\":\"u7\",\"currentOrgBizRole\":{\"orgId\":12,\"orgType\":3}}"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("store-1", "00:11:22:33:44:55", "", -40, 2412)));
        Map<String, Object> args = new HashMap<>();
        args.put("bizType", 7);
        args.put("bizParams", Collections.singletonMap("wid", "99"));

        assertEquals(Boolean.TRUE, call("com.melvetor.bg/wifi_report_plugin", "wifiReport", args));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        shadowOf(Looper.getMainLooper()).idle();

        String request = posted.poll(10, TimeUnit.SECONDS);
        assertNotNull(request);
        assertTrue(request, request.startsWith("12 "));
        assertTrue(request, request.contains("\"bizType\":7") && request.contains("\"wid\":\"99\""));
        assertTrue(request, request.contains("\"bssid\":\"00:11:22:33:44:55\""));
    }
}
