// Stand-in for the IPCInvoker library (cc.suitalk.ipcinvoker, not served): a client kept for one
// remote process. Obfuscated name: cc.suitalk.ipcinvoker.l
package cc.suitalk.ipcinvoker;

public class IPCInvokeClient {

    private final String process;

    public IPCInvokeClient(String process) {
        this.process = process;
    }
}
