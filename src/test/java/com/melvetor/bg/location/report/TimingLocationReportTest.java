package com.melvetor.bg.location.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.helper.network.AppContextHolder;
import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.helper.network.cache.database.TmsRoomDataBase;
import com.melvetor.bg.location.LocationCacheSender;
import com.melvetor.bg.location.LocationService;
import com.melvetor.bg.pdascan.PdaScanManager;
import com.sun.net.httpserver.HttpServer;

import app.config6.AppContext;
import app.debug.KvStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.MethodChannel;
import xmg.mobilebase.mmkv.MMKVCompat;

/**
 * Dart starts the timing location report of a delivery task: after the first interval the app
 * takes a fix from its location service and posts the task's report to the scene's report URL on
 * the API host. The post that does not get through (the host is not up yet) is kept in the network
 * cache; the next report the host takes (its JSON answer read as the app's reply) counts as a
 * success and sends the kept report again, after which the cache is empty. Dart's stop ends the
 * reporting. While it reports, the host's system-dialog receiver keeps the time the recent-apps
 * dialog opened.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TimingLocationReportTest {
    private FlutterMainActivity host;
    private String channel;
    private HttpServer server;
    private volatile String api;
    private Object appDomains;

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
        LocationReporter2.batteryReportModel = null;
        if (server != null) {
            server.stop(0);
            DomainManager.getInstance().setDelegate((AppContextHolder) appDomains);
        }
    }

    private void call(String method, Object args) {
        host.getFlutterEngine().getDartExecutor().dispatchMethodCall(channel, method, args, new MethodChannel.Result() {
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int cachedReports() {
        try (Cursor cursor = TmsRoomDataBase.getInstance(AppContext.getContext()).getOpenHelper().getReadableDatabase()
                .query("SELECT count(*) FROM cache_request")) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * Gives the location service one GPS fix at a time until the condition holds.
     */
    private static boolean fixUntil(LocationManager locationManager, double latitude, BooleanSupplier done)
            throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Location gps = new Location(LocationManager.GPS_PROVIDER);
            gps.setLatitude(latitude);
            gps.setLongitude(121.4737);
            gps.setAccuracy(8);
            gps.setTime(System.currentTimeMillis());
            gps.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(gps);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    @Test
    public void startedTaskReportsItsFixAndResendsTheUnsentReportOnceOneIsTaken() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ReflectionHelpers.setStaticField(MMKVCompat.class, "hasChange", false);
        Application app = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(FlutterMainActivity.class).setup().get();
        for (String name : host.getFlutterEngine().getDartExecutor().getChannels()) {
            if (name.endsWith("/flutter_track_location")) {
                channel = name;
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationService service = Robolectric.setupService(LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                service.onBind(null));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Map<String, Object> task = new HashMap<>();
        task.put("wid", 7);
        task.put("trackScene", 10);
        task.put("taskId", "T-42");
        Map<String, Object> args = new HashMap<>();
        args.put("taskInfo", task);

        BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bg-lennon-app-api/deliver/transport/task/locationReport", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                received.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] body = "{\"success\":true,\"errorCode\":1000000,\"result\":null}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try (ServerSocket closed = new ServerSocket(0)) {
            api = "http://127.0.0.1:" + closed.getLocalPort();
        }
        appDomains = ReflectionHelpers.getField(DomainManager.getInstance(), "delegate");
        DomainManager.getInstance().setDelegate((AppContextHolder) Proxy.newProxyInstance(
                AppContextHolder.class.getClassLoader(), new Class<?>[]{AppContextHolder.class},
                (proxy, method, margs) -> method.getReturnType() == String.class ? api : null));
        ReflectionHelpers.setStaticField(LocationCacheSender.class, "lastSendTime", 0L);

        List<String> reports = new ArrayList<>();
        try {
            call("start", args);
            // the recent-apps dialog seen while reporting is kept as a possible exit time
            long before = System.currentTimeMillis();
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
            shadowOf(Looper.getMainLooper()).idle();
            KvStore lifecycle = ReflectionHelpers.getStaticField(LocationReportLifecycle.class, "store");
            assertTrue(lifecycle.getLong("recentAppTime", 0) >= before);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertTrue("unsent report not kept", fixUntil(locationManager, 31.2304, () -> cachedReports() == 1));

            api = "http://127.0.0.1:" + server.getAddress().getPort();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            fixUntil(locationManager, 31.2404, () -> {
                received.drainTo(reports);
                return reports.size() >= 2 && cachedReports() == 0;
            });
        } finally {
            call("stop", args);
            service.onDestroy();
        }

        assertEquals(reports.toString(), 2, reports.size());
        // the taken report, then the kept one sent again as not real-time
        assertTrue(reports.get(0), reports.get(0).contains("T-42") && reports.get(0).contains("\"realTimeReport\":true"));
        assertTrue(reports.get(1), reports.get(1).contains("T-42") && reports.get(1).contains("31.2304")
                && reports.get(1).contains("\"realTimeReport\":false"));
        assertEquals(0, cachedReports());
        assertTrue(!LocationReportMetricHolder.getInstance().isReporting());
    }
}
