package app.network3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.XmgActivityThread;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import app.config6.AppContext;

/**
 * The app's network state: after a network change, a background caller reads the new state at
 * once (Wi-Fi, then no network) and the main thread's cache follows when its refresh has run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkFacadeTest {

    private static <T> T offMain(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    @Test
    public void changesAreSeenOffMainAtOnceAndOnMainAfterRefresh() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        XmgActivityThread.setApplication(app);
        AppContext.setApplication(app);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkFacade.onNetworkChange("test_wifi");
        assertTrue(offMain(() -> NetworkFacade.isConnected(app) && NetworkFacade.isWifi(app)));
        assertEquals(Integer.valueOf(ConnectivityManager.TYPE_WIFI), offMain(() -> NetworkFacade.getNetworkSubType(app)));

        shadowOf(cm).setActiveNetworkInfo(null);
        NetworkFacade.onNetworkChange("test_lost");
        assertFalse(offMain(() -> NetworkFacade.isConnected(app)));
        for (int i = 0; i < 200 && NetworkFacade.isConnected(app); i++) {
            Thread.sleep(10);
        }
        assertFalse(NetworkFacade.isConnected(app));
        assertFalse(NetworkFacade.isWifi(app));

        // the state is kept for the process: give the next tests their connected network back
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkFacade.onNetworkChange("test_back");
        for (int i = 0; i < 200 && !NetworkFacade.isConnected(app); i++) {
            Thread.sleep(10);
        }
    }
}
