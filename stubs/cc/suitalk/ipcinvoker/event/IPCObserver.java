// Stand-in for the IPCInvoker library (cc.suitalk.ipcinvoker, not served): receives the events of
// the dispatcher it was registered for. Obfuscated name: cc.suitalk.ipcinvoker.event.d_2
package cc.suitalk.ipcinvoker.event;

public interface IPCObserver<T> {

    void onCallback(T event);
}
