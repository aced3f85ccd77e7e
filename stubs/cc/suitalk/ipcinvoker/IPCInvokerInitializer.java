// Stand-in for the IPCInvoker library (cc.suitalk.ipcinvoker, not served): the settings the app
// gives at setup: the worker that runs tasks, the monitors, the log printer and the IPC service of
// each process.
package cc.suitalk.ipcinvoker;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IPCInvokerInitializer {

    /** Runs tasks; false when it did not take the task. */
    public interface Worker {
        boolean post(Runnable task);
    }

    /** Told of every task call and of the end of setup. */
    public interface Monitor {
        void onInvokeBegin(String taskClass, InvokeTaskInfo info, boolean async);

        void onInvokeEnd(String taskClass, InvokeTaskInfo info, boolean async);

        void onInitEnd(String process, long costMs);
    }

    /** Prints the library's log; args are String.format arguments of msg. */
    public interface LogPrinter {
        void printLog(int priority, String tag, String msg, Object... args);
    }

    int processType;
    volatile Worker worker;
    volatile LogPrinter logPrinter;
    final List<Monitor> monitors = new CopyOnWriteArrayList<>();
    /** Service class by the name of the process it lives in. */
    final Map<String, Class<? extends BaseIPCService>> services = new ConcurrentHashMap<>();

    IPCInvokerInitializer() {
    }

    public void setProcessType(int processType) {
        this.processType = processType;
    }

    public void setWorker(Worker worker) {
        this.worker = worker;
    }

    public void addMonitor(Monitor monitor) {
        if (monitor != null) {
            monitors.add(monitor);
        }
    }

    public void setLogPrinter(LogPrinter printer) {
        this.logPrinter = printer;
    }

    public void bindService(String process, Class<? extends BaseIPCService> serviceClass) {
        if (process != null && serviceClass != null) {
            services.put(process, serviceClass);
        }
    }

    void log(int priority, String tag, String msg, Object... args) {
        LogPrinter printer = logPrinter;
        if (printer != null) {
            printer.printLog(priority, tag, msg, args);
        } else {
            Log.println(priority, tag, args.length == 0 ? msg : String.format(msg, args));
        }
    }
}
