package com.melvetor.bg.location.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.helper.network.cache.BizType;
import com.melvetor.bg.helper.network.cache.database.RequestEntity;
import com.melvetor.bg.location.LocationService;
import com.melvetor.bg.pdascan.PdaScanManager;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.netcache.CacheNetManager;
import io.flutter.plugin.common.MethodChannel;
import xmg.mobilebase.mmkv.MMKVCompat;

/**
 * Dart starts the timing location report of a delivery task: after the first interval the app
 * takes a fix from its location service and posts the task's report to the scene's report URL on
 * the API host; the post that does not get through (no server answers https here) is kept in the
 * network cache to be sent again. Dart's stop ends the reporting. While it reports, the host's
 * system-dialog receiver keeps the time the recent-apps dialog opened.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TimingLocationReportTest {
    private FlutterMainActivity host;
    private String channel;

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
        LocationReporter2.batteryReportModel = null;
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

    private static List<RequestEntity> cachedReports() throws Exception {
        BlockingQueue<List<RequestEntity>> rows = new ArrayBlockingQueue<>(1);
        CacheNetManager.getInstance().getCacheRequestsAsync(BizType.LocationReport, rows::add);
        List<RequestEntity> list = rows.poll(5, TimeUnit.SECONDS);
        return list != null ? list : new ArrayList<>();
    }

    @Test
    public void startedTaskReportsItsFixAndKeepsTheUnsentReport() throws Exception {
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

        List<RequestEntity> cached = new ArrayList<>();
        try {
            call("start", args);
            // the recent-apps dialog seen while reporting is kept as a possible exit time
            long before = System.currentTimeMillis();
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
            shadowOf(Looper.getMainLooper()).idle();
            KvStore lifecycle = ReflectionHelpers.getStaticField(LocationReportLifecycle.class, "store");
            assertTrue(lifecycle.getLong("recentAppTime", 0) >= before);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            for (int i = 0; i < 100 && cached.isEmpty(); i++) {
                Location gps = new Location(LocationManager.GPS_PROVIDER);
                gps.setLatitude(31.2304);
                gps.setLongitude(121.4737);
                gps.setAccuracy(8);
                gps.setTime(System.currentTimeMillis());
                gps.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locationManager).simulateLocation(gps);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                cached = cachedReports();
            }
        } finally {
            call("stop", args);
            service.onDestroy();
            CacheNetManager.getInstance().deleteCacheListAsync(cached);
        }

        assertEquals(1, cached.size());
        RequestEntity report = cached.get(0);
        assertEquals("https://127.0.0.1/bg-lennon-app-api/deliver/transport/task/locationReport", report.url);
        assertTrue(report.body, report.body.contains("T-42") && report.body.contains("31.2304"));
        assertTrue(!LocationReportMetricHolder.getInstance().isReporting());
    }
}
