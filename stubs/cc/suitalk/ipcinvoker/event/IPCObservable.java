// Stand-in for the IPCInvoker library (cc.suitalk.ipcinvoker, not served): the receiving side of
// an event type that lives in the given process; observers registered here get what that
// dispatcher class sends. All processes run in this one here, so the process only names the
// sender. Obfuscated name: cc.suitalk.ipcinvoker.event.c_2
package cc.suitalk.ipcinvoker.event;

public class IPCObservable<T> {

    private final String dispatcherClass;

    public IPCObservable(String process, Class<? extends IPCDispatcher<T>> dispatcherClass) {
        this.dispatcherClass = dispatcherClass.getName();
    }

    /** False for a null observer or one already registered. */
    public boolean registerIPCObserver(IPCObserver<T> observer) {
        if (observer == null) {
            return false;
        }
        return IPCDispatcher.observersOf(dispatcherClass).addIfAbsent(observer);
    }
}
