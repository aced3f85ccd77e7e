/*
 * Supplies the IPC module host with a new IpcInitDelegate as its registry and with an application
 * context.
 */
package app.ipc;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import cc.suitalk.ipcinvoker.Debugger;
import cc.suitalk.ipcinvoker.IPCInvokeLogic;

import app.ipc3.ModuleHost;
import app.ipc3.ServiceRegistry;

import log.Logger;

import app.config6.AppContext;

public class IpcInitPuppet implements ModuleHost {

    @Override
    @NonNull
    public ServiceRegistry getRegistry() {
        Logger.info("IPCInvoker.IPCInvokerInitPuppetImpl", "getInitDelegate");
        // Builds a new delegate on every call, with no caching.
        return new IpcInitDelegate();
    }

    @Override
    @NonNull
    public Context getContext() {
        Context context = AppContext.getContext();
        // When the app's own context holder is empty, it falls back to the application known to
        // the IPC library.
        if (context == null) {
            Logger.warn("IPCInvoker.IPCInvokerInitPuppetImpl", "BaseApplication.getContext() got null.");
            Application application = IPCInvokeLogic.getApplication();
            if (application == null) {
                // Debug builds fail fast with IllegalStateException; other builds only log a
                // warning.
                if (Debugger.isDebug()) {
                    throw new IllegalStateException("IPCInvokeLogic.getApplicationContext() got null.");
                }
                Logger.warn("IPCInvoker.IPCInvokerInitPuppetImpl", "IPCInvokeLogic.getApplicationContext() got null.");
            }
            context = application;
        }
        return context;
    }
}
