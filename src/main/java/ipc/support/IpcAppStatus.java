/*
 * Two static lookups handed straight to other libraries: whether the app is in the foreground, and
 * the name of the process running this code.
 */
package ipc.support;

import cc.suitalk.ipcinvoker.IPCInvokeLogic;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * The app state that IPC reports carry.
 */
public final class IpcAppStatus {

    private IpcAppStatus() {
    }

    public static boolean isAppForeground() {
        return Foundation.instance().appTools().isForeground();
    }

    public static String getProcessName() {
        return IPCInvokeLogic.getCurrentProcessName();
    }
}
