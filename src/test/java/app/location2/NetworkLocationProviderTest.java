package app.location2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

import app.config6.AppContext;
import app.wifi.WifiScanManager;
import net.jaldetor.QuickCallBizLogic;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * The server location the always-on location uses when the remote switch allows it: a Wi-Fi scan
 * sends the access points to the fast-locate service (here on this machine) and its answer becomes
 * the fix handed to the listeners; with the switch off the provider does nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkLocationProviderTest {
    private static volatile boolean enabled;
    private HttpServer server;
    // calls take the default client, also where an earlier start gave the app's call factory
    private final Object appCalls = ReflectionHelpers.getStaticField(QuickCallBizLogic.class, "delegate");

    @After
    public void tearDown() {
        server.stop(0);
        ReflectionHelpers.setStaticField(QuickCallBizLogic.class, "delegate", appCalls);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ModuleApi.class, "registered")).remove(RemoteConfigApi.class);
        NetworkLocationProvider provider = ReflectionHelpers.getStaticField(NetworkLocationProvider.class, "instance");
        if (provider != null) {
            WifiScanManager.getInstance().removeListener(provider);
        }
        ReflectionHelpers.setStaticField(NetworkLocationProvider.class, "instance", null);
        // the scanner listens on the application of the test that made it: each test makes its own
        ReflectionHelpers.setStaticField(WifiScanManager.class, "instance", null);
    }

    @Test
    public void wifiScanBecomesServerFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        Foundation.init(app, () -> "device-1");
        ReflectionHelpers.setStaticField(QuickCallBizLogic.class, "delegate", null);
        ReflectionHelpers.setStaticField(WifiScanManager.class, "instance", null);
        ModuleApi.register(RemoteConfigApi.class, (RemoteConfigApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{RemoteConfigApi.class}, (proxy, method, args) ->
                        "enable_group_network_location".equals(args[0]) ? enabled
                                : "pdd_location_only_login".equals(args[0]) ? Boolean.FALSE : args[1]));
        BlockingQueue<String> bodies = new ArrayBlockingQueue<>(2);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wiseman/pub/api/app/location/fastLocate", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = ("{\"success\":true,\"result\":{\"location\":{\"lng\":121.5,\"lat\":31.25,\"accuracy\":30},"
                    + "\"ext\":{\"fingerprint_type\":\"wifi\"}}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        enabled = false;
        assertFalse(NetworkLocationProvider.getInstance() instanceof NetworkLocationProvider);
        enabled = true;
        NetworkLocationProvider provider = (NetworkLocationProvider) NetworkLocationProvider.getInstance();
        provider.fastLocateUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/wiseman/pub/api/app/location/fastLocate";
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("depot", "00:11:22:33:44:55", "", -48, 2412)));
        BlockingQueue<Location> fixes = new ArrayBlockingQueue<>(2);
        LocationListener listener = fixes::add;
        provider.addLocationListener(listener);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        Location fix = null;
        for (int i = 0; i < 500 && fix == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            fix = fixes.poll(20, TimeUnit.MILLISECONDS);
        }

        assertNotNull(fix);
        assertEquals(31.25, fix.getLatitude(), 1e-9);
        assertEquals(121.5, fix.getLongitude(), 1e-9);
        assertEquals(30f, fix.getAccuracy(), 1e-6);
        assertEquals("wifi", fix.getExtras().getString("finger_print_type"));
        assertEquals("unknown", fix.getExtras().getString("validApSize"));
        assertSame(fix, provider.getLocation());
        String sent = bodies.poll(1, TimeUnit.SECONDS);
        assertTrue(sent, sent.contains("\"bssid\":\"00:11:22:33:44:55\"") && sent.contains("\"scene\":\"kuajing_cpg\""));
    }
}
