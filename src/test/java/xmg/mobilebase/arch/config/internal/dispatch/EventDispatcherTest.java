package xmg.mobilebase.arch.config.internal.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import xmg.mobilebase.arch.config.GlobalListener;
import xmg.mobilebase.arch.config.internal.ListenerManager;

/**
 * The config engine's event broadcast: an event sent by any process of the app (here a new config
 * version) comes back through the package's remote_config broadcast and runs against this
 * process's listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventDispatcherTest {

    @Test
    public void sentEventReachesTheListenersOfThisProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> events = new CopyOnWriteArrayList<>();
        ListenerManager listeners = ListenerManager.getInstance();
        GlobalListener listener = new GlobalListener() {
            @Override
            public void onEvent(int type, String str) {
                events.add(type + ":" + str);
            }
        };
        listeners.addGlobalListener(listener);
        try {
            EventDispatcher dispatcher = new EventDispatcher(listeners, app);
            // the receiver is registered on the BS pool
            String action = app.getPackageName() + ".remote_config";
            for (int i = 0; i < 300 && shadowOf(app).getRegisteredReceivers().stream()
                    .noneMatch(w -> w.intentFilter.hasAction(action)); i++) {
                Thread.sleep(10);
            }
            // the receiver asks senders for the app's own remote_config permission, which the
            // manifest declares and uses (granted at install)
            shadowOf(app).grantPermissions(action);
            dispatcher.sendEvent(new VerConsumer("42", 2));
            ShadowLooper.idleMainLooper();
            assertEquals("2:42", String.join(",", events));
        } finally {
            listeners.removeGlobalListener(listener);
        }
    }

    @Test
    public void configChangeTellsGlobalListenersOfAnUpdate() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        CountDownLatch called = new CountDownLatch(1);
        ListenerManager listeners = ListenerManager.getInstance();
        GlobalListener listener = new GlobalListener() {
            @Override
            public void onUpdated() {
                calls.add("updated");
                called.countDown();
            }

            @Override
            public void onFailed() {
                calls.add("failed");
                called.countDown();
            }
        };
        listeners.addGlobalListener(listener);
        try {
            new ConfigConsumer(Collections.singleton("some.changed.key")).accept(listeners);
            assertTrue(called.await(5, TimeUnit.SECONDS));
            assertEquals("updated", String.join(",", calls));
        } finally {
            listeners.removeGlobalListener(listener);
        }
    }
}
