/*
 * Exercises LocationCenter against Robolectric's LocationManager. setUp grants fine location,
 * enables GPS and builds a Messenger whose handler copies each reply into replies. Each test
 * starts a request with a target, distance threshold and time interval, feeds fixes through the
 * shadow manager, and advances the main looper. firstReply checks for message 1005 and reads the
 * Location parcel stored under "location_key". The singleton is cleared before and after each
 * test, and tearDown stops the request for the client.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.melvetor.bg.location.Location;
import com.melvetor.bg.location.LocationClientOption;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.config6.AppContext;
import location.LocationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * One location request of the location service: the client gets message 1005 with the fix once a
 * fix falls within the asked distance of the target, or, when none does, the best fix it has when
 * the time runs out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationTaskTest {

    /**
     * Filled on the main looper by the client's handler and read by the tests after idling that
     * looper.
     */
    private final List<Message> replies = new ArrayList<>();
    private Messenger client;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        forgetCachedFixes();
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        // Without the granted permission the location service would not be allowed to ask for
        // fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once it is handled, so a copy is kept instead of
                // the original.
                replies.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void tearDown() {
        // Stops the request before the singleton is dropped, so no request is left running into
        // the next test.
        LocationCenter.getInstance().stopLocate(client);
        forgetCachedFixes();
    }

    /** The engine is one per process and keeps every fix: each test starts from a new one. */
    private static void forgetCachedFixes() {
        // Nulls the private static field so getInstance builds a new engine with no cached fixes.
        ReflectionHelpers.setStaticField(LocationCenter.class, "instance", null);
    }

    @Test
    public void fixNearTheTargetIsSentAtOnce() {
        // The fix below is 0.0003 degrees of latitude and 0.0002 of longitude off the target,
        // about 33 m and 21 m, roughly 39 m in all, inside the 100 m threshold.
        assertTrue(LocationCenter.getInstance().startLocate(client, option(22.5431, 114.0579, 100, 60_000)));

        shadowOf(locationManager).simulateLocation(fix(22.5428, 114.0577));
        shadowOf(Looper.getMainLooper()).idle();

        Location sent = firstReply();
        assertEquals(22.5428, sent.getLatitude(), 1e-6);
        // The fix came within the threshold, and the reply marks it so.
        assertTrue(sent.isHitDistanceThreshold());
    }

    @Test
    public void farFixIsSentOnlyWhenTheTimeRunsOut() {
        // Target and fix are more than 9 degrees of latitude apart, over 1000 km, so no fix can
        // meet the 100 m threshold; the time interval is 3 s.
        assertTrue(LocationCenter.getInstance().startLocate(client, option(39.9042, 116.4074, 100, 3_000)));

        shadowOf(locationManager).simulateLocation(fix(30.5728, 104.0668));
        shadowOf(Looper.getMainLooper()).idle();
        // A far fix alone sends nothing while time remains.
        assertTrue(replies.isEmpty());

        // Four seconds of looper time pass the 3 s interval, and the best fix so far is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, replies.size());
        Location sent = firstReply();
        assertEquals(30.5728, sent.getLatitude(), 1e-6);
        // A fix sent because time ran out does not count as within the threshold.
        assertFalse(sent.isHitDistanceThreshold());
    }

    private Location firstReply() {
        assertFalse("no answer", replies.isEmpty());
        Message reply = replies.get(0);
        assertEquals(1005, reply.what);
        // Without the class loader the Bundle could not unmarshal the Location parcelable.
        reply.getData().setClassLoader(Location.class.getClassLoader());
        Location sent = reply.getData().getParcelable("location_key");
        assertNotNull(sent);
        return sent;
    }

    private static LocationClientOption option(double lat, double lng, int distance, long timeout) {
        LocationClientOption option = new LocationClientOption();
        option.setTargetLatitude(lat);
        option.setTargetLongitude(lng);
        option.setDistanceThreshold(distance);
        // The timeout goes into the time interval; the far-fix test shows it as the wait before
        // the best fix is sent.
        option.setTimeInterval(timeout);
        return option;
    }

    private static android.location.Location fix(double lat, double lng) {
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(3);
        // Each fix is stamped with the current wall-clock time and a 3 m accuracy.
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
