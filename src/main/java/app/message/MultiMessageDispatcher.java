/*
 * Forwards messages to another process through IPCInvoker. send converts a Message2 into an Event
 * and invokes IpcEventHandler asynchronously in the process named processName. There the handler
 * passes the event to its EventStore and answers with IPCVoid, and on the sending side that
 * callback only logs. Any Throwable during conversion or invocation is caught and logged, so send
 * never throws. The one instance is created lazily with double-checked locking.
 */
package app.message;

import android.app.XmgActivityThread;

import cc.suitalk.ipcinvoker.annotation.Singleton;
import cc.suitalk.ipcinvoker.IPCAsyncInvokeTask;
import cc.suitalk.ipcinvoker.IPCInvokeCallback;
import cc.suitalk.ipcinvoker.IPCInvoker;
import cc.suitalk.ipcinvoker.type.IPCVoid;

import log.Logger;
import xmg.mobilebase.basekit.message.Event;
import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * Default cross-process sender. It turns a Message2 into an Event and hands it to the IPC invoker
 * for processName, the main process (named as the package).
 */
public class MultiMessageDispatcher implements MessageDispatcher {
    /**
     * Read once when the class loads.
     */
    private static String processName = XmgActivityThread.currentPackageName();
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile MultiMessageDispatcher instance;

    @Override
    public void send(final Message2 message) {
        try {
            Event event = EventBuilder.toEvent(message);
            Logger.infoFormat("MultiMessageDispatcher", "sendMessageToOtherProcess(%s) to dispatcher process", message.name);
            IPCInvoker.invokeAsync(processName, event, IpcEventHandler.class, new IPCInvokeCallback<IPCVoid>() {
                @Override
                public void onCallback(IPCVoid ipcVoid) {
                    Logger.infoFormat("MultiMessageDispatcher", "sendMessageToOtherProcess(%s) to dispatcher process, onCallback", message.name);
                }
            });
        } catch (Throwable th) {
            // Failures are only logged; the caller is not told that the message was dropped.
            Logger.i("MultiMessageDispatcher", "sendMessageToOtherProcess fail, message name : " + message.name);
        }
    }

    private MultiMessageDispatcher() {
    }

    @Singleton
    private static final class IpcEventHandler implements IPCAsyncInvokeTask<Event, IPCVoid> {
        private final EventStore eventStore = new EventStore();

        @Override
        public void invoke(Event event, IPCInvokeCallback<IPCVoid> callback) {
            // The callback runs only after dispatch returns, which is what triggers the sender's
            // log line.
            this.eventStore.dispatch(event);
            callback.onCallback(IPCVoid.INSTANCE);
        }
    }

    private static final class EventStore extends cc.suitalk.ipcinvoker.event.IPCDispatcher<Event> {
    }

    private static final HandlerWrapper ipcExecutor = ThreadPool.getInstance().getBizThread(ThreadBiz.HX);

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
