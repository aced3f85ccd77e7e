package app.message;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import cc.suitalk.ipcinvoker.event.IPCDispatcher;
import cc.suitalk.ipcinvoker.event.IPCObservable;

import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.basekit.message.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A message sent to other processes reaches the listeners of the cross-process event store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultiMessageDispatcherTest {

    @Test
    @SuppressWarnings("unchecked")
    public void sentMessageReachesOtherProcessListeners() throws Exception {
        // as the app's start does before any IPC call
        Foundation.init(RuntimeEnvironment.getApplication(), () -> "device-1");
        Class<? extends IPCDispatcher<Event>> store = (Class<? extends IPCDispatcher<Event>>)
                Class.forName("app.message.MultiMessageDispatcher$EventStore");
        CountDownLatch received = new CountDownLatch(1);
        AtomicReference<Event> event = new AtomicReference<>();
        new IPCObservable<>(RuntimeEnvironment.getApplication().getPackageName(), store)
                .registerIPCObserver(new MessageEventListener() {
                    @Override
                    public void onCallback(Event e) {
                        event.set(e);
                        received.countDown();
                    }
                });

        MultiMessageDispatcher.getInstance().send(new Message2("message_oaid_complete"));

        assertTrue("not delivered", received.await(5, TimeUnit.SECONDS));
        assertTrue(event.get().toString(), event.get().toString().contains("MSG_NAME=message_oaid_complete"));
    }
}
