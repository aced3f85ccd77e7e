// Stand-in for the IPCInvoker library (cc.suitalk.ipcinvoker, not served): tells whether the app
// is a debug build, in which the library throws on misuse instead of logging.
// Obfuscated name: cc.suitalk.ipcinvoker.f_2 (b = isDebug).
package cc.suitalk.ipcinvoker;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class Debugger {

    private Debugger() {
    }

    public static boolean isDebug() {
        Context ctx = IPCInvokeLogic.getContext();
        return ctx != null && (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
