// Stand-in for the IPCInvoker library (cc.suitalk.ipcinvoker, not served): the app's hook that
// IPCInvoker.setup() finds (through ServiceLoader) and asks for the context and the settings.
package cc.suitalk.ipcinvoker;

import android.content.Context;

public interface IPCInvokerInitDelegate {

    Context getContext();

    void onInitialize(IPCInvokerInitializer initializer);
}
