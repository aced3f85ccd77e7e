/*
 * Keeps the static, process-wide state of an Almighty client host and the calls that build it and
 * use it. setup stores the options, resolves the current and main process names, creates the host
 * and picks a container process. start may then open an IPC client to the configured process and,
 * in the main process only, subscribe to its Bundle event channel, whose events go to
 * EventPublisher or UnicastEventManager. getService checks the local host's service manager first
 * and otherwise fetches the service synchronously over IPC, where IpcServiceGetter answers from
 * the target process's own host. setup must succeed before start or getService can return
 * anything.
 */
package almighty.client;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import almighty.AlmightyRuntime;
import almighty.LogSink;
import almighty.host.AlmightyHost;
import almighty.options.AlmightyOptions;
import almighty.util.ProcessUtils;
import app.ipc2.BundleEvent;
import app.ipc2.IpcSyncInvoker;
import cc.suitalk.ipcinvoker.event.IPCObservable;
import cc.suitalk.ipcinvoker.event.IPCObserver;
import cc.suitalk.ipcinvoker.IPCAsyncInvokeTask;
import cc.suitalk.ipcinvoker.IPCInvokeCallback;
import cc.suitalk.ipcinvoker.IPCInvokeClient;
import cc.suitalk.ipcinvoker.IPCInvokeLogic;
import eventbus.EventPublisher;
import eventbus.UnicastEventManager;
import log.Logger;

import xmg.mobilebase.almighty.AlmightyAppContext;
import xmg.mobilebase.almighty.AlmightyInstance;
import xmg.mobilebase.almighty.annotation.IPCClient;
import xmg.mobilebase.almighty.annotation.IPCService;
import xmg.mobilebase.almighty.console.debugger.DebuggerInfo;
import xmg.mobilebase.almighty.eventbus.event.AlmightyEvent;
import xmg.mobilebase.almighty.sdk.AlmightyModule;
import xmg.mobilebase.almighty.service.AlmightyService;
import xmg.mobilebase.almighty.service.bean.IpcGetServiceBean;
import xmg.mobilebase.almighty.service.container.AlmightyContainerBaseService;
import xmg.mobilebase.almighty.service.impl.AlmightyBaseService;

/**
 * 客户端管理类，提供初始化/获取service等方法。
 */
@IPCClient
@SuppressWarnings("unused")
public class AlmightyClientManager {
    /**
     * Assigned only after both process names resolve, so start keeps returning false after a
     * failed or skipped setup.
     */
    private static AlmightyOptions initDelegate;
    private static String processName;
    /**
     * Set by each start call; while true, no IPC client or event channel is created and getService
     * never falls back to IPC.
     */
    private static boolean forbidFrameworkProcess = false;
    private static String currentProcessName;
    private static String mainProcessName;
    private static String containerProcessName;

    /**
     * Written inside the synchronized setup but read without the lock by getContext, getClient and
     * getService; volatile makes the write visible to those readers.
     */
    private static volatile AlmightyHost client;
    /**
     * SystemClock.elapsedRealtime() at the last setup that got past the null checks; 0 before
     * that.
     */
    private static long startTimeMillis = 0L;

    private static DebuggerInfo debuggerInfo;

    private static boolean enabled = false;
    private static boolean debuggable = false;

    private static IPCInvokeClient ipcClient;

    private static IPCObservable<Bundle> eventChannel;
    /**
     * Handles Bundles pushed on the event channel; each carries an "action", a target "pluginId"
     * and a Parcelable AlmightyEvent under "param".
     */
    private static IPCObserver<Bundle> eventCallback = new IPCObserver<Bundle>() {
        @Override
        public void onCallback(Bundle bundle) {
            if (bundle == null) {
                return;
            }
            // Without this loader, getParcelable may not find the AlmightyEvent classes when it
            // unmarshals the Bundle.
            bundle.setClassLoader(AlmightyClientManager.class.getClassLoader());
            // The "" default keeps the string switch from throwing on a missing action; unknown
            // actions match no case and are ignored.
            String action = bundle.getString("action", "");
            String dstPluginId = bundle.getString("pluginId", "");
            switch (action) {
                case "publishEvent": {
                    AlmightyEvent almightyEvent = bundle.getParcelable("param");
                    // Events with no target plugin or no payload are dropped without a log.
                    if (!TextUtils.isEmpty(dstPluginId) && almightyEvent != null) {
                        Logger.infoFormat("Almighty.AlmightyClientManager", "onCallback: recv publishEvent pluginId %s, event %s", dstPluginId, almightyEvent.toString());
                        EventPublisher.publish(dstPluginId, almightyEvent);
                    }
                    break;
                }

                case "publishUnicastEvent": {
                    AlmightyEvent unicastEvent = bundle.getParcelable("param");
                    if (!TextUtils.isEmpty(dstPluginId) && unicastEvent != null) {
                        Logger.infoFormat("Almighty.AlmightyClientManager", "onCallback: recv publishEvent pluginId %s, unicastEvent %s", dstPluginId, unicastEvent.toString());
                        String eventAction = unicastEvent.getAction();
                        String listenerId = unicastEvent.getListenerId();
                        // Routing uses the plugin id from the Bundle plus the action and listener
                        // id carried inside the event itself.
                        UnicastEventManager.getInstance().dispatch(dstPluginId, eventAction, listenerId, unicastEvent);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Every call builds a new observable for processName and reassigns eventChannel, registering
     * the same shared observer again.
     */
    private static void registerEventChannel(String processName) {
        eventChannel = new IPCObservable<>(processName, BundleEvent.class);
        eventChannel.registerIPCObserver(eventCallback);
    }


    @Nullable
    public static Context getContext() {
        // Null until a setup call gets far enough to create the host.
        if (client == null) {
            return null;
        }
        return client.getContext();
    }

    @WorkerThread
    @IPCClient
    public synchronized static boolean isClientReady() {
        final AlmightyHost almightyClient = getClient();
        if (almightyClient == null) {
            Logger.warn("Almighty.AlmightyClientManager", "start, getAlmightyClient is null");
            return false;
        }
        return almightyClient.isReady();
    }

    @WorkerThread
    @IPCService
    public synchronized static void setup(@NonNull final Context context, @NonNull final AlmightyOptions delegate) {
        // Checked despite @NonNull, which is not enforced at runtime.
        if (delegate == null) {
            throw new IllegalArgumentException("setup, arg delegate can not be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("setup, arg context can not be null");
        }
        // Once a host exists, later calls return at once, even with different options.
        if (client != null) {
            return;
        }
        // These are set before the process checks, so a setup that fails still leaves debuggable,
        // the app context and processName set while client stays null, and a later call retries.
        startTimeMillis = SystemClock.elapsedRealtime();
        debuggable = delegate.isDebuggable();
        AlmightyAppContext.setContext(context);
        processName = delegate.getProcessName();

        Logger.infoFormat("Almighty.AlmightyClientManager", "Almighty run in process %s", processName);

        currentProcessName = ProcessUtils.getCurrentProcessName(context);
        if (TextUtils.isEmpty(currentProcessName)) {
            Logger.warn("Almighty.AlmightyClientManager", "setup failed, can't get current process.");
            return;
        }

        mainProcessName = ProcessUtils.getPackageName(context);
        if (TextUtils.isEmpty(mainProcessName)) {
            Logger.warn("Almighty.AlmightyClientManager", "setup failed, can't get main process.");
            return;
        }

        initDelegate = delegate;

        client = new AlmightyClientImpl(context, delegate);

        final DebuggerInfo info = delegate.getDebuggerInfo();
        LogSink logSink = delegate.getLogSink();
        // The debugger runtime is initialised only when both debugger info and log sink are given;
        // otherwise debuggerInfo stays null.
        if (info == null || logSink == null) {
            Logger.info("Almighty.AlmightyClientManager", "setup, debuggerInfo or toast is null");
         } else {
            debuggerInfo = info;
            AlmightyRuntime.getInstance().init(client, context, info, logSink);
        }

        client.setup();

        // The cast holds because client was assigned an AlmightyClientImpl just above. The
        // container process is chosen only after host setup, from the process the host reports.
        updateContainerProcessName((AlmightyClientImpl) client);
    }


    /**
     * Maps the host's process mode to a name: ALL gives the current process, MAIN gives the
     * package name, and null or any other value gives processName. Example: a host reporting MAIN
     * in package a.b gives "a.b".
     */
    private static void updateContainerProcessName(AlmightyClientImpl client) {
        final AlmightyModule.Process pluginProcess = client.getProcess();
        if (pluginProcess == null) {
            containerProcessName = processName;
        } else {
            switch (pluginProcess) {
                case ALL:
                    containerProcessName = currentProcessName;
                    break;
                case MAIN:
                    containerProcessName = mainProcessName;
                    break;
                default:
                    containerProcessName = processName;
                    break;
            }
        }
        Logger.infoFormat("Almighty.AlmightyClientManager", "containerProcessName:%s", containerProcessName);
    }

    /**
     * 启动客户端，必要时建立与框架进程的IPC连接并注册事件通道
     */
    @WorkerThread
    @IPCClient
    public synchronized static boolean start() {
        // Null when setup never ran or stopped before storing the options.
        if (initDelegate == null) {
            Logger.warn("Almighty.AlmightyClientManager", "start, almightyInitDelegate is null");
            return false;
        }
        if (!initDelegate.canStartAlmighty()) {
            Logger.warn("Almighty.AlmightyClientManager", "start, canStartAlmighty is false");
            return false;
        }
        final AlmightyHost almightyClient = getClient();
        if (almightyClient == null) {
            Logger.warn("Almighty.AlmightyClientManager", "start, getAlmightyClient is null");
            return false;
        }
        // Re-read on every start, so getService follows the value from the latest start.
        forbidFrameworkProcess = initDelegate.isFrameworkProcessForbidden();
        // The IPC client is created at most once. The else branch also logs when a client already
        // exists or processName is empty, not only when the framework process is forbidden.
        if (!forbidFrameworkProcess && ipcClient == null && !TextUtils.isEmpty(processName)) {
            ipcClient = new IPCInvokeClient(processName);
        } else {
            Logger.warnFormat("Almighty.AlmightyClientManager", "start, forbidFrameworkProcess: %b", forbidFrameworkProcess);
        }
        // Only the main process (current process name equal to the package name) subscribes to
        // events from processName.
        if (ProcessUtils.isCurrentProcess(almightyClient.getContext()) && !forbidFrameworkProcess) {
            registerEventChannel(processName);
        }
        // All earlier false returns skip the host's start; otherwise the host's result is
        // returned.
        return almightyClient.start();
    }

    @Nullable
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static AlmightyHost getClient() {
        return client;
    }

    @Nullable
    public static String getProcessName(){
        return processName;
    }

    /**
     * Null until setup reaches updateContainerProcessName.
     */
    public static String getContainerProcessName() {
        return containerProcessName;
    }

    @Nullable
    @WorkerThread
    @IPCClient
    public static <T extends AlmightyService> T getServiceByClass(@Nullable Context context,
                                                                  @NonNull final Class<T> serviceInterfaceClass) {
        // Uses the interface's fully qualified class name as the service id.
        return getService(context, serviceInterfaceClass.getName());
    }

    /**
     * 通过Service的id获取Service。先在本进程查找，找不到时通过IPC从框架进程获取。
     *
     * @param context            用于获取主进程名及检查IPC连接
     * @param almightyServiceId  插件中Service的id
     */
    @SuppressWarnings("unchecked")
    @Nullable
    @WorkerThread
    @IPCClient
    public static <T extends AlmightyService> T getService(@Nullable Context context, @NonNull String almightyServiceId) {
        // Local first: a service found in this process's service manager is returned without IPC.
        final AlmightyHost almightyClient = getClient();
        if (almightyClient == null) {
            Logger.warn("Almighty.AlmightyClientManager", "getService, almightyClient is null");
            return null;
        }
        final AlmightyService localService;
        try {
            localService = almightyClient.getServiceManager().getService(almightyServiceId);
            if (localService != null) {
                return (T) localService;
            } else {
                // With the framework process forbidden there is no remote fallback.
                if (forbidFrameworkProcess) {
                    Logger.warn("Almighty.AlmightyClientManager", "getService, forbidFrameworkProcess is true");
                    return null;
                }
                if (TextUtils.isEmpty(currentProcessName) || TextUtils.isEmpty(processName)) {
                    return null;
                }
                String finalProcessName;
                // When this process is the configured one, the service is requested from the main
                // process; otherwise from processName. Example: processName "a.b:x" in process
                // "a.b:x" asks "a.b", while process "a.b" asks "a.b:x".
                if (currentProcessName.equals(processName)) {
                    // use real main process instead of local process
                    final String mainProcess = ProcessUtils.getPackageName(context);
                    if (TextUtils.isEmpty(mainProcess)) {
                        return null;
                    }
                    finalProcessName = mainProcess;
                } else {
                    finalProcessName = processName;
                }

                // Skips the blocking call when the target process is not running.
                if (!IPCInvokeLogic.isProcessAlive(context, finalProcessName)) {
                    return null;
                }

                // Blocks for up to 2500 ms while IpcServiceGetter runs in the target process with
                // this process's name and the service id.
                T remoteService = (T) IpcSyncInvoker.invokeSyncWithTimeout(finalProcessName, new IpcGetServiceBean(currentProcessName, almightyServiceId), IpcServiceGetter.class, 2500);

                // The returned object is bound to the local host; container services take the
                // container process name from AlmightyInstance, others take processName.
                if (remoteService instanceof AlmightyBaseService) {
                    ((AlmightyBaseService) remoteService).setClient(almightyClient);
                    if (remoteService instanceof AlmightyContainerBaseService) {
                        ((AlmightyBaseService) remoteService).setProcessName(AlmightyInstance.getContainerProcessName());
                    } else {
                        ((AlmightyBaseService) remoteService).setProcessName(getProcessName());
                    }
                }

                return remoteService;
            }
        } catch (Exception e) {
            // Any exception from the local or remote lookup is logged and turned into a null
            // result.
            Logger.warnWithCause("Almighty.AlmightyClientManager", "getService", e);
        }
        return null;
    }


    public static long getStartTimeMillis() {
        return startTimeMillis;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDebuggable() {
        return debuggable;
    }


    /**
     * Runs in the process that receives the request and looks the id up in that process's host;
     * the callback is invoked exactly once, with null when no host exists.
     */
    private static final class IpcServiceGetter implements IPCAsyncInvokeTask<IpcGetServiceBean, AlmightyService> {

        @Override
        public void invoke(IpcGetServiceBean parameter, IPCInvokeCallback<AlmightyService> callback) {
            // Guards against a null callback from the IPC layer.
            @SuppressWarnings("deprecation") final IPCInvokeCallback<AlmightyService> invokerCallback = new IPCInvokeCallback<AlmightyService>() {
                @Override
                public void onCallback(AlmightyService value) {
                    if (callback != null) {
                        callback.onCallback(value);
                    }
                }
            };
            final AlmightyHost almightyClient = getClient();
            if (almightyClient == null) {
                Logger.warn("Almighty.AlmightyClientManager", "getService, almightyClient is null");
                invokerCallback.onCallback(null);
                return;

            }
            AlmightyService result = almightyClient.getServiceManager().getService(parameter.getServiceId());
            invokerCallback.onCallback(result);
        }

    }
}
