/*
 * Starts a fresh NetworkMonitor and adds a listener to it. It then waits for the monitor's network
 * callback to show up in Robolectric's ConnectivityManager shadow. Reporting onLost on that
 * callback must reach the listener within five seconds.
 */
package app.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.XmgActivityThread;
import android.net.ConnectivityManager;
import android.net.Network;

import app.frame.FrameManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The network monitor: a listener added to it hears when the default network changes, as the
 * system reports it to the monitor's network callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkMonitorTest {

    @Test
    public void listenerHearsWhenTheNetworkIsLost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The application is set before the singletons are reset and the monitor is created.
        XmgActivityThread.setApplication(app);
        // Both are one per process; an earlier test may have started them on its own application.
        ReflectionHelpers.setStaticField(NetworkMonitor.class, "instance", null);
        ReflectionHelpers.setStaticField(FrameManager.class, "instance", null);
        CountDownLatch heard = new CountDownLatch(1);
        // The latch counts down when the listener is told of a change.
        NetworkMonitor.getInstance().addListener(heard::countDown);

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The monitor may register its callback asynchronously, so the test polls for it rather
        // than reading the list once.
        List<ConnectivityManager.NetworkCallback> callbacks = waitForCallbacks(cm);
        assertFalse("the monitor registered no network callback", callbacks.isEmpty());
        Network network = cm.getActiveNetwork();
        // Every registered callback is told the network is lost, because the shadow does not show
        // which one belongs to the monitor.
        for (ConnectivityManager.NetworkCallback callback : callbacks) {
            callback.onLost(network);
        }

        // The wait is bounded, because the listener may be called on another thread.
        assertTrue("the listener was not told", heard.await(5, TimeUnit.SECONDS));
    }

    private static List<ConnectivityManager.NetworkCallback> waitForCallbacks(ConnectivityManager cm)
            throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, before giving up.
        for (int i = 0; i < 100; i++) {
            // A copy is returned, so later registrations do not change the list the test iterates.
            List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
            if (!callbacks.isEmpty()) {
                return callbacks;
            }
            Thread.sleep(50);
        }
        // An empty list lets the caller's assertFalse report that nothing was registered.
        return new ArrayList<>();
    }
}
