/*
 * Receives the process type, thread provider, monitors, key-value store, connection executors and
 * log printer, then binds IPC service classes to client names.
 */
package app.ipc3;

import cc.suitalk.ipcinvoker.BaseIPCService;

import app.logprint.LogPrinter;
import app.storage.KeyValueStore;

import monitor.InvokerMonitor;

public interface ServiceBinder {
    void setProcessType(int processType);

    void setHandlerProvider(HandlerProvider handlerProvider);

    void addObserver(InvokerMonitor observer);

    void addCallback(KeyValueStore store);

    void addConnectionListener(ExecutorProvider provider);

    void addBinderHook(LogPrinter printer);

    <T extends BaseIPCService> void bindService(String clientName, Class<T> ipcServiceClz);
}
