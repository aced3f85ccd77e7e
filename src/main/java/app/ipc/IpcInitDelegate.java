/*
 * Configures an IPC invoker framework through a ServiceBinder. initialize registers a log hook, a
 * KV storage callback, a monitoring observer, a handler provider and a per-thread executor
 * factory, and sets process type 1 only in the main process. bindServices maps three service
 * classes to their process names. Executors made by the factory hand each command to a pool
 * sub-executor, wrapped in RunnableTask.
 */
package app.ipc;

import android.content.Context;

import cc.suitalk.ipcinvoker.IPCInvokeLogic;

import java.util.concurrent.Executor;

import app.ipc3.AbstractIpcModule;
import app.ipc3.ServiceBinder;

import ipc.impl.IpcInvokerMonitoring;
import ipc.impl.IpcThreadProvider;
import ipc.impl.LoggerAdapter;
import ipc.impl.MmkvKVStorage;

import log.Logger;

import xmg.mobilebase.ipc.ipcinvoker.service.MainProcessIPCService;
import xmg.mobilebase.ipc.ipcinvoker.service.ReportProcessIPCService;
import xmg.mobilebase.ipc.ipcinvoker.service.TitanProcessIPCService;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadExecutor;
import xmg.mobilebase.threadpool.ThreadPool;

public class IpcInitDelegate extends AbstractIpcModule {

    private static Executor createExecutor(String threadName) {

        // Thread names with the "IPCInvoker#TP-Thread-S-" prefix use the S sub-business, and all
        // others, including null, use C. For example, "IPCInvoker#TP-Thread-S-2" is routed to
        // IPCInvokerS.
        ThreadExecutor subExecutor = ThreadPool.getInstance().getSubExecutor(threadName != null && threadName.startsWith("IPCInvoker#TP-Thread-S-") ? SubThreadBiz.IPCInvokerS : SubThreadBiz.IPCInvokerC);
        // The sub-executor is looked up once, when the executor is created, and is reused for
        // every command it runs afterwards.
        return (Runnable command) -> postToExecutor(subExecutor, command);
    }

    @Override
    public void initialize(ServiceBinder builder) {
        builder.addBinderHook(new LoggerAdapter());
        // Outside the main process setProcessType is not called, so the builder keeps its default
        // type.
        if (IPCInvokeLogic.isMainProcess()) {
            builder
                    .setProcessType(1);
        }
        builder.addCallback(new MmkvKVStorage());
        Logger.i("IPC.IPCInvokerInitDelegateImpl", "onInitialize");
        builder
                .addConnectionListener(threadName -> createExecutor(threadName));
        builder.addObserver(new IpcInvokerMonitoring(""));
        builder.setHandlerProvider(new IpcThreadProvider());
    }

    @Override
    public void bindServices(ServiceBinder binder) {
        Context context = IPCInvokeLogic.getContext();
        binder.bindService(MainProcessIPCService.getProcessName(context), MainProcessIPCService.class);
        binder.bindService(TitanProcessIPCService.getProcessName(context), TitanProcessIPCService.class);
        binder.bindService(ReportProcessIPCService.getProcessName(context), ReportProcessIPCService.class);
    }

    public static void runTask(Runnable task) {
        // Runs the task synchronously on the caller's thread; no pool or executor is involved.
        runDirect(task);
    }

    private static void runDirect(Runnable task) {
        task.run();
    }

    private static void postToExecutor(ThreadExecutor executor, Runnable task) {
        executor.execute("IPCInvoker#execute", new RunnableTask(task));
    }
}
