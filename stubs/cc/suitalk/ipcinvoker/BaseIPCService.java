// Stand-in for the IPCInvoker library (cc.suitalk.ipcinvoker, not served): the service that each
// process declares so that others can reach it. Here every call runs in the calling process
// (IPCInvoker), so binding only marks the process as reachable.
package cc.suitalk.ipcinvoker;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class BaseIPCService extends Service {

    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
