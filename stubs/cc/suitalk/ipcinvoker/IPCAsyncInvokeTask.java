// Stand-in for the IPCInvoker library (cc.suitalk.ipcinvoker, not served): a task that runs in the
// target process and answers through the callback. Obfuscated name: cc.suitalk.ipcinvoker.i_2
package cc.suitalk.ipcinvoker;

public interface IPCAsyncInvokeTask<InputType, ResultType> {

    void invoke(InputType data, IPCInvokeCallback<ResultType> callback);
}
