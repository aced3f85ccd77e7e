// Stand-in for the IPCInvoker library (cc.suitalk.ipcinvoker, not served). The library runs a task
// class in another process of the app and sends the result back. Here every process of the app
// runs in this one JVM, so the task runs in-process, on the worker poster the app gave at setup,
// and its callback is called with the result as the task gives it.
// Obfuscated name: cc.suitalk.ipcinvoker.o (a = invokeAsync, c = setup).
package cc.suitalk.ipcinvoker;

import android.content.Context;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import cc.suitalk.ipcinvoker.annotation.Singleton;
import cc.suitalk.ipcinvoker.reflect.ReflectUtil;

public final class IPCInvoker {

    private static final String TAG = "IPC.IPCInvoker";

    private static volatile IPCInvokerInitializer initializer;

    private static final Map<Class<?>, IPCAsyncInvokeTask<?, ?>> singletons = new ConcurrentHashMap<>();

    private static final AtomicInteger threadCount = new AtomicInteger();

    private static final ExecutorService fallbackExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "IPCInvoker#TP-Thread-S-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private IPCInvoker() {
    }

    /**
     * Sets the library up once, through the app's IPCInvokerInitDelegate (found by ServiceLoader):
     * it gives the context and the settings (worker, monitors, the services of each process).
     * Returns whether the library is set up.
     */
    public static boolean setup() {
        if (initializer != null) {
            return true;
        }
        synchronized (IPCInvoker.class) {
            if (initializer != null) {
                return true;
            }
            long start = SystemClock.elapsedRealtime();
            Iterator<IPCInvokerInitDelegate> delegates = ServiceLoader.load(IPCInvokerInitDelegate.class,
                    IPCInvoker.class.getClassLoader()).iterator();
            if (!delegates.hasNext()) {
                Log.w(TAG, "setup: no IPCInvokerInitDelegate");
                return false;
            }
            IPCInvokerInitDelegate delegate = delegates.next();
            Context context = delegate.getContext();
            if (context == null) {
                Log.w(TAG, "setup: no context");
                return false;
            }
            IPCInvokeLogic.setContext(context);
            IPCInvokerInitializer init = new IPCInvokerInitializer();
            delegate.onInitialize(init);
            initializer = init;
            long cost = SystemClock.elapsedRealtime() - start;
            String process = IPCInvokeLogic.getCurrentProcessName();
            init.log(Log.INFO, TAG, "setup done in %s, cost %d ms", process, cost);
            for (IPCInvokerInitializer.Monitor monitor : init.monitors) {
                monitor.onInitEnd(process, cost);
            }
            return true;
        }
    }

    static boolean hasService(String process) {
        IPCInvokerInitializer init = initializer;
        return init != null && init.services.containsKey(process);
    }

    /**
     * Runs the task class in the named process with the data and hands its result to the
     * callback. False, and no call, when the process is unknown or the task cannot be created.
     */
    public static <T extends IPCAsyncInvokeTask<InputType, ResultType>, InputType extends Parcelable, ResultType extends Parcelable>
    boolean invokeAsync(String process, InputType data, Class<T> taskClass, IPCInvokeCallback<ResultType> callback) {
        if (TextUtils.isEmpty(process) || taskClass == null) {
            Log.w(TAG, "invokeAsync failed, process or task class is null");
            return false;
        }
        setup();
        IPCInvokerInitializer init = initializer;
        if (!IPCInvokeLogic.isProcessAlive(IPCInvokeLogic.getContext(), process)) {
            log(init, Log.WARN, TAG, "invokeAsync failed, process %s is not reachable", process);
            return false;
        }
        final IPCAsyncInvokeTask<InputType, ResultType> task = taskOf(taskClass);
        if (task == null) {
            log(init, Log.WARN, TAG, "invokeAsync failed, can not create task %s", taskClass.getName());
            return false;
        }
        final InvokeTaskInfo info = new InvokeTaskInfo(IPCInvokeLogic.getCurrentProcessName(), process, taskClass.getName());
        Runnable run = () -> {
            if (init != null) {
                for (IPCInvokerInitializer.Monitor monitor : init.monitors) {
                    monitor.onInvokeBegin(info.taskClass, info, true);
                }
            }
            try {
                task.invoke(data, result -> {
                    if (callback != null) {
                        callback.onCallback(result);
                    }
                });
            } catch (RuntimeException e) {
                log(init, Log.ERROR, TAG, "invoke %s failed: %s", info.taskClass, Log.getStackTraceString(e));
            }
            if (init != null) {
                for (IPCInvokerInitializer.Monitor monitor : init.monitors) {
                    monitor.onInvokeEnd(info.taskClass, info, true);
                }
            }
        };
        if (init == null || init.worker == null || !init.worker.post(run)) {
            fallbackExecutor.execute(run);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <InputType, ResultType> IPCAsyncInvokeTask<InputType, ResultType> taskOf(Class<?> taskClass) {
        if (!taskClass.isAnnotationPresent(Singleton.class)) {
            return ReflectUtil.newInstance(taskClass, IPCAsyncInvokeTask.class);
        }
        IPCAsyncInvokeTask<?, ?> task = singletons.get(taskClass);
        if (task == null) {
            synchronized (singletons) {
                task = singletons.get(taskClass);
                if (task == null) {
                    task = ReflectUtil.newInstance(taskClass, IPCAsyncInvokeTask.class);
                    if (task != null) {
                        singletons.put(taskClass, task);
                    }
                }
            }
        }
        return (IPCAsyncInvokeTask<InputType, ResultType>) task;
    }

    private static void log(IPCInvokerInitializer init, int priority, String tag, String msg, Object... args) {
        if (init != null) {
            init.log(priority, tag, msg, args);
        } else {
            Log.println(priority, tag, String.format(msg, args));
        }
    }
}
