// Stand-in for the IPCInvoker library (cc.suitalk.ipcinvoker, not served): the callback that
// receives a task's result. Obfuscated name in the first commit: cc.suitalk.ipcinvoker.k
package cc.suitalk.ipcinvoker;

public interface IPCInvokeCallback<T> {

    void onCallback(T data);
}
