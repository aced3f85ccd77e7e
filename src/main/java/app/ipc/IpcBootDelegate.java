/*
 * Plugs this app's module into the IPC invoker's start-up. getContext and onInitialize both
 * delegate to one IpcInitPuppet held as a ModuleHost. onInitialize takes the host's
 * ServiceRegistry and calls registerModules, initialize and bindServices in that order, passing
 * the same Binder each time. The Binder wraps the invoker's initializer: type transfers go to
 * TypeTransferRegistry, while process type, worker, monitors, log printer and service bindings go
 * to the initializer. The store and executor provider are only kept in fields.
 */
package app.ipc;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.auto.service.AutoService;

import cc.suitalk.ipcinvoker.BaseIPCService;
import cc.suitalk.ipcinvoker.InvokeTaskInfo;
import cc.suitalk.ipcinvoker.IPCInvokerInitDelegate;
import cc.suitalk.ipcinvoker.IPCInvokerInitializer;

import app.ipc3.ExecutorProvider;
import app.ipc3.HandlerProvider;
import app.ipc3.ModuleHost;
import app.ipc3.ServiceBinder;
import app.ipc3.ServiceRegistrar;
import app.ipc3.ServiceRegistry;
import app.logprint.LogPrinter;
import app.storage.KeyValueStore;

import ipc.transfer.TypeTransfer;
import ipc.transfer.TypeTransferRegistry;

import monitor.InvokerMonitor;

/**
 * Boots the IPC invoker with this app's module (IpcInitPuppet): IPCInvoker.setup() finds it through
 * ServiceLoader; the module's registry then adds the type transfers, the settings and the services
 * of each process.
 */
@AutoService(IPCInvokerInitDelegate.class)
public class IpcBootDelegate implements IPCInvokerInitDelegate {

    private final ModuleHost host = new IpcInitPuppet();

    @Override
    public Context getContext() {
        return host.getContext();
    }

    @Override
    public void onInitialize(IPCInvokerInitializer initializer) {
        ServiceRegistry registry = host.getRegistry();
        // The registry gets this one Binder for all three steps, so anything an earlier step
        // stored in its fields is still there for the later steps.
        Binder binder = new Binder(initializer);
        registry.registerModules(binder);
        registry.initialize(binder);
        registry.bindServices(binder);
    }

    /**
     * Hands what the registry gives on to the invoker's initializer. The store and the connection
     * executors are kept for the module; calls here run in-process and need neither.
     */
    private static final class Binder implements ServiceBinder, ServiceRegistrar {
        private final IPCInvokerInitializer initializer;
        KeyValueStore store;
        ExecutorProvider executorProvider;

        Binder(IPCInvokerInitializer initializer) {
            this.initializer = initializer;
        }

        @Override
        public void registerAll(@NonNull TypeTransfer... typeTransfers) {
            TypeTransferRegistry.register(typeTransfers);
        }

        @Override
        public void setProcessType(int processType) {
            initializer.setProcessType(processType);
        }

        @Override
        public void setHandlerProvider(HandlerProvider handlerProvider) {
            // The lambda calls getBackgroundPoster on every task instead of caching it, so each
            // task goes to whatever poster the provider returns at that moment.
            initializer.setWorker(task -> handlerProvider.getBackgroundPoster().post(task));
        }

        @Override
        public void addObserver(InvokerMonitor observer) {
            // Each addObserver call adds a separate monitor, which passes all three callbacks to
            // the observer with their arguments unchanged.
            initializer.addMonitor(new IPCInvokerInitializer.Monitor() {
                @Override
                public void onInvokeBegin(String taskClass, InvokeTaskInfo info, boolean async) {
                    observer.onInvokeBegin(taskClass, info, async);
                }

                @Override
                public void onInvokeEnd(String taskClass, InvokeTaskInfo info, boolean async) {
                    observer.onInvokeEnd(taskClass, info, async);
                }

                @Override
                public void onInitEnd(String process, long costMs) {
                    observer.onInitEnd(process, costMs);
                }
            });
        }

        @Override
        public void addCallback(KeyValueStore store) {
            // Each call overwrites the field, so only the last store passed in is kept.
            this.store = store;
        }

        @Override
        public void addConnectionListener(ExecutorProvider provider) {
            // Each call overwrites the field, so only the last provider passed in is kept.
            this.executorProvider = provider;
        }

        @Override
        public void addBinderHook(LogPrinter printer) {
            // The bound method reference sends each of the invoker's log lines to this printer's
            // printLog.
            initializer.setLogPrinter(printer::printLog);
        }

        @Override
        public <T extends BaseIPCService> void bindService(String clientName,
                                                           Class<T> ipcServiceClz) {
            initializer.bindService(clientName, ipcServiceClz);
        }
    }
}
