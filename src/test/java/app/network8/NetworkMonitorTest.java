/*
 * Checks NetworkMonitor through the NetworkChangeRegistry it returns, using Robolectric's shadow
 * ConnectivityManager to play the system side. Adding a listener registers one system network
 * callback, which the test takes from the shadow and calls by hand. Before each call it sets the
 * shadow's active network info, which is what listeners receive. The singleton is cleared before
 * and after, so getInstance builds a new one bound to this test's application.
 */
package app.network8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.config6.AppContext;
import app.netmonitor.NetworkChangeListener;
import app.netmonitor.NetworkChangeRegistry;

/**
 * The connectivity registry NetworkApi.connectivityService() hands out: it follows the system's
 * default network, and each listener hears when the network is lost and when one is available
 * again, with the active network's info; a removed listener hears nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkMonitorTest {
    /**
     * The connectivity service of the test application; its shadow records registered callbacks
     * and serves the active network info.
     */
    private ConnectivityManager cm;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Cleared after AppContext is set, so getInstance below builds a monitor on this
        // application.
        forgetInstance();
    }

    @After
    public void tearDown() throws Exception {
        forgetInstance();
    }

    @Test
    public void listenersHearLostAndAvailableNetwork() {
        NetworkChangeRegistry registry = NetworkMonitor.getInstance();
        List<String> heard = new ArrayList<>();
        NetworkChangeListener listener = (connected, info) ->
                heard.add(connected + ":" + (info == null ? "none" : String.valueOf(info.getType())));
        assertTrue(registry.addListener(listener));
        // Adding the first listener registers exactly one callback with the system service.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback system = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // Any Network will do, since the listener output here depends only on the active network
        // info.
        Network network = ShadowNetwork.newInstance(100);

        // No active network while the loss is signalled, so the listener gets null info and
        // records none.
        shadowOf(cm).setActiveNetworkInfo(null);
        system.onLost(network);
        // A connected Wi-Fi network becomes active before onAvailable, so the listener records
        // TYPE_WIFI.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        system.onAvailable(network);

        assertEquals(2, heard.size());
        assertEquals("false:none", heard.get(0));
        assertEquals("true:" + ConnectivityManager.TYPE_WIFI, heard.get(1));

        // True because the listener was registered; after removal the next loss must add nothing,
        // so heard stays at 2.
        assertTrue(registry.removeListener(listener));
        system.onLost(network);
        assertEquals(2, heard.size());
    }

    /** The registry is made once per process, bound to the system services of its start. */
    private static void forgetInstance() throws Exception {
        // Private static field cleared by reflection; the name must match the class or
        // getDeclaredField throws.
        Field instance = NetworkMonitor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
