package com.melvetor.bg.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.melvetor.bg.api.location.LocationApi;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.config6.AppContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;

/**
 * A business asks for one fix through LocationClient: the client binds LocationService, whose
 * engine watches the system providers, and the first fix comes back to the client's callback (and
 * to LocationApi's recent fixes). The cells around are collected as base stations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationJobTest {

    private Context previousContext;
    private LocationService service;

    /** The location engine and the context holder are process-wide: leave them as found. */
    @After
    public void tearDown() {
        if (service != null) {
            service.onDestroy();
        }
        AppContext.setApplication((Application) previousContext);
    }

    /** The service bound as the app binds it, with GPS on and the location permission given. */
    private LocationManager startService() {
        Application app = RuntimeEnvironment.getApplication();
        // The app's start sets the context holder.
        previousContext = AppContext.getContext();
        AppContext.setApplication(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.setupService(LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), service.onBind(null));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locationManager;
    }

    private static void gpsFix(LocationManager locationManager) {
        android.location.Location gps = new android.location.Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(31.2304);
        gps.setLongitude(121.4737);
        gps.setAccuracy(8);
        gps.setTime(System.currentTimeMillis());
        gps.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(gps);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clientGetsTheFixTheServiceSees() {
        LocationManager locationManager = startService();

        List<Location> fixes = new ArrayList<>();
        LocationClient client = new LocationClient(RuntimeEnvironment.getApplication());
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationMode.Hight_Accuracy);
        option.setOnceLocation(true);
        client.setOption(option);
        client.addCallback(fixes::add);
        client.start();
        shadowOf(Looper.getMainLooper()).idle();
        gpsFix(locationManager);

        assertEquals(1, fixes.size());
        assertNotNull(fixes.get(0));
        assertEquals(31.2304, fixes.get(0).getLatitude(), 1e-6);
        assertEquals(121.4737, fixes.get(0).getLongitude(), 1e-6);
        List<android.location.Location> recent = ModuleApi.get(LocationApi.class).getLastedLocations(5, 30000);
        assertEquals(31.2304, recent.get(recent.size() - 1).getLatitude(), 1e-6);
    }

    @Test
    public void cellsAroundAreCollectedAsStations() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        previousContext = AppContext.getContext();
        AppContext.setApplication(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallbackCellInfos(
                Collections.singletonList(CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder
                        .newBuilder().setCi(1234).setTac(56).setMcc("460").setMnc("00").build()).build()));
        BlockingQueue<List<Map<String, Object>>> answer = new ArrayBlockingQueue<>(1);

        LocationUtil.collectBaseStations(app, answer::add);

        Map<String, Object> station = answer.poll(5, TimeUnit.SECONDS).get(0);
        assertEquals("lte", station.get("type"));
        assertEquals(1234, station.get("ci"));
        assertEquals(56, station.get("tac"));
        assertEquals("460", station.get("mcc"));
    }
}
