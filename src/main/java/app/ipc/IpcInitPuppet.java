package app.ipc;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import cc.suitalk.ipcinvoker.m;

import app.ipc3.ModuleHost;
import app.ipc3.ServiceRegistry;

import logging.Logger;

import xmg.mobilebase.putils.AppContext;

public class IpcInitPuppet implements ModuleHost {

    @Override
    @NonNull
    public ServiceRegistry getRegistry() {
        ipc.support.Logger.info("IPCInvoker.IPCInvokerInitPuppetImpl", "getInitDelegate");
        // Each call returns a new delegate.
        return new IpcInitDelegate();
    }

    @Override
    @NonNull
    public Context getContext() {
        Context context = AppContext.getContext();
        if (context == null) {
            Logger.warn("IPCInvoker.IPCInvokerInitPuppetImpl", "BaseApplication.getContext() got null.");
            Application application = m.b();
            if (application == null) {
                if (cc.suitalk.ipcinvoker.f_2.b()) {
                    throw new IllegalStateException("IPCInvokeLogic.getApplicationContext() got null.");
                }
                Logger.warn("IPCInvoker.IPCInvokerInitPuppetImpl", "IPCInvokeLogic.getApplicationContext() got null.");
            }
            context = application;
        }
        return context;
    }
}
