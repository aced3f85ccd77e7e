package app.config;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.XmgActivityThread;
import android.net.ConnectivityManager;
import android.net.Network;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import app.abtest.TmsAbTestImpl;
import app.exp.ExpConfigInstaller;
import app.exp.ExpConfigManager;
import app.frame.FrameManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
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

    private final Object experiments = ReflectionHelpers.getStaticField(ExpConfigManager.class, "instance");

    /** The experiment service and the remote config are process-wide: put them back. */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(ExpConfigManager.class, "instance", experiments);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ModuleApi.class, "registered")).remove(RemoteConfigApi.class);
    }

    @Test
    public void listenerHearsWhenTheNetworkIsLost() throws Exception {
        listenerHearsTheLossThrough("app.frame.");
    }

    /** With the auto-detect experiment off, the monitor's own network callback does the same. */
    @Test
    public void withoutAutoDetectTheMonitorsOwnCallbackTellsTheListener() throws Exception {
        ReflectionHelpers.setStaticField(ExpConfigManager.class, "instance", null);
        ExpConfigInstaller.install(TmsAbTestImpl.class);
        ModuleApi.register(RemoteConfigApi.class, (RemoteConfigApi) Proxy.newProxyInstance(
                RemoteConfigApi.class.getClassLoader(), new Class<?>[]{RemoteConfigApi.class},
                (proxy, method, args) -> "isFlowControl".equals(method.getName())
                        ? !"ab_enable_auto_detect_6040".equals(args[0]) && (Boolean) args[1] : args[1]));
        listenerHearsTheLossThrough(NetworkCallbackHandler.class.getName());
    }

    /** Once started on a connected device, the monitor says it is connected. */
    @Test
    public void isConnectedOnceStartedOnline() throws Exception {
        XmgActivityThread.setApplication(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(NetworkMonitor.class, "instance", null);
        ReflectionHelpers.setStaticField(FrameManager.class, "instance", null);
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        monitor.register();
        for (int i = 0; i < 100 && !monitor.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertTrue("the monitor does not see the connection", monitor.isConnected());
    }

    private void listenerHearsTheLossThrough(String callbackClass) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        XmgActivityThread.setApplication(app);
        // Both are one per process; an earlier test may have started them on its own application.
        ReflectionHelpers.setStaticField(NetworkMonitor.class, "instance", null);
        ReflectionHelpers.setStaticField(FrameManager.class, "instance", null);
        CountDownLatch heard = new CountDownLatch(1);
        NetworkMonitor.getInstance().addListener(heard::countDown);

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        List<ConnectivityManager.NetworkCallback> callbacks = waitForCallbacks(cm);
        assertTrue("the monitor registered no network callback",
                callbacks.stream().anyMatch(c -> c.getClass().getName().startsWith(callbackClass)));
        Network network = cm.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : callbacks) {
            callback.onLost(network);
        }

        assertTrue("the listener was not told", heard.await(5, TimeUnit.SECONDS));
    }

    private static List<ConnectivityManager.NetworkCallback> waitForCallbacks(ConnectivityManager cm)
            throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
            if (!callbacks.isEmpty()) {
                return callbacks;
            }
            Thread.sleep(50);
        }
        return new ArrayList<>();
    }
}
