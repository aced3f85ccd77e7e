package net.dorraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.melvetor.bg.mbasic.network.netstatus.RefreshCacheScene;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import app.config6.AppContext;

/**
 * The app's cached network status (what NetworkApi.netStatus() hands out): worker threads read the connection
 * type of the moment; after a network change the refresh (500 ms later, on a worker) brings the
 * new type in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CachedNetStatusTest {

    private static <T> T offMain(Callable<T> read) throws Exception {
        return Executors.newSingleThreadExecutor().submit(read).get();
    }

    /**
     * The cache is one per process and holds the connectivity service of the app that made it;
     * other tests ran under other apps.
     */
    @Before
    public void forgetCache() throws Exception {
        java.lang.reflect.Field instance = CachedNetStatus.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void networkTypeFollowsTheActiveConnection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        NetStatusProvider status = CachedNetStatus.getInstance();
        assertTrue(offMain(status::isWifiNetwork));
        assertEquals("WIFI", offMain(status::getNetTypeString));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        CachedNetStatus.getInstance().handleRefresh(RefreshCacheScene.NET_STATUS_CHANGED);
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        for (int i = 0; i < 50 && offMain(status::isWifiNetwork); i++) {
            Thread.sleep(50);
        }
        assertFalse(offMain(status::isWifiNetwork));
        assertTrue(offMain(status::isNetwork4G));
        assertTrue(offMain(status::isConnected));
    }
}
