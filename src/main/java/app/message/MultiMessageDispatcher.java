package app.message;

import cc.suitalk.ipcinvoker.annotation.Singleton;
import cc.suitalk.ipcinvoker.i_2;
import cc.suitalk.ipcinvoker.k;
import cc.suitalk.ipcinvoker.o;
import cc.suitalk.ipcinvoker.type.IPCVoid;

import log.Logger;
import xmg.mobilebase.basekit.message.Event;
import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * Default cross-process sender. It turns a Message2 into an Event and hands it to the IPC invoker
 * for processName.
 */
public class MultiMessageDispatcher implements MessageDispatcher {
    private static String processName;
    private static volatile MultiMessageDispatcher instance;

    @Override
    public void send(final Message2 message) {
        // Any Throwable from conversion or IPC is logged and swallowed, so send never throws back
        // into dispatch.
        try {
            Event event = EventBuilder.toEvent(message);
            Logger.infoFormat("MultiMessageDispatcher", "sendMessageToOtherProcess(%s) to dispatcher process", message.name);
            o.a(processName, event, IpcEventHandler.class, new k<IPCVoid>() {
                @Override
                public void a(IPCVoid ipcVoid) {
                    // The callback only logs the delivery.
                    Logger.infoFormat("MultiMessageDispatcher", "sendMessageToOtherProcess(%s) to dispatcher process, onCallback", message.name);
                }
            });
        } catch (Throwable th) {
            Logger.i("MultiMessageDispatcher", "sendMessageToOtherProcess fail, message name : " + message.name);
        }
    }

    private MultiMessageDispatcher() {
    }

    @Singleton
    private static final class IpcEventHandler implements i_2<Event, IPCVoid> {
        private final EventStore eventStore = new EventStore();

        @Override
        public void a(Event event, k<IPCVoid> callback) {
            this.eventStore.a(event);
            callback.a(IPCVoid.e());
        }
    }

    private static final class EventStore extends cc.suitalk.ipcinvoker.event.a_2<Event> {
    }

    private static final HandlerWrapper ipcExecutor = ThreadPool.getInstance().getBizThread(ThreadBiz.HX);

    /**
     * Double-checked lazy singleton. The volatile field makes the constructed instance visible to
     * other threads.
     */
    public static MultiMessageDispatcher getInstance() {
        if (instance == null) {
            synchronized (MultiMessageDispatcher.class) {
                if (instance == null) {
                    instance = new MultiMessageDispatcher();
                }
            }
        }
        return instance;
    }

}
