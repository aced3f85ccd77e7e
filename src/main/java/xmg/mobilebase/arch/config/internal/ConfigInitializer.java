/*
 * Builds the RemoteConfig front end at startup and keeps shared pieces that other classes reach
 * statically. initialize stores the key-value store supplier, creates the listener manager and
 * event dispatcher, and reports how long each took. It then picks the trigger, starts its sync,
 * hands it to ConfigFacade and posts a background task that creates the facade and starts the
 * control center. getDelegateSupplier needs initialize to have run first, since contextSupplier is
 * null before that.
 */
package xmg.mobilebase.arch.config.internal;

import androidx.annotation.NonNull;

import app.config5.KeyValueStore;
import app.remoteconfig2.ExpFunctionAdapter;
import app.remoteconfig3.MainTrigger;
import app.remoteconfig3.NoopRemoteConfigTrigger;
import log.Logger;
import remoteconfig.ControlCenterHolder;
import remoteconfig.ReportUtils;
import remoteconfig2.ConfigUtils;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.internal.dispatch.EventDispatcher;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * Use it to be factory to start the delegate
 */
public class ConfigInitializer {

    private static Supplier<KeyValueStore> contextSupplier;
    private static EventDispatcher eventDispatcher;
    /**
     * Created when the class is initialized. Its constructor schedules the daily report for five
     * seconds later, and that report reads the store through getDelegateSupplier.
     */
    private static DataOperationReporter reporter = new DataOperationReporter();

    public static RemoteConfig initialize(@NonNull Supplier<KeyValueStore> supplier) {
        contextSupplier = supplier;

        long startTime = System.currentTimeMillis();
        // initialize listener manager firstly
        ListenerManager listenerManager = ListenerManager.getInstance();
        long lmTime = System.currentTimeMillis();
        eventDispatcher = new EventDispatcher(listenerManager, Foundation.instance().app());
        long edTime = System.currentTimeMillis();
        ConfigDelegate delegate;

        // Record to see how long it takes to initialize listener manager and event dispatcher
        ReportUtils.reportCostTime("lm-cost", lmTime - startTime);
        ReportUtils.reportCostTime("event-dispatcher-cost", edTime - lmTime);

        // MainTrigger is used when the local switch is on or in the main process; other processes
        // get NoopRemoteConfigTrigger.
        if (ConfigUtils.isLocalSwitchOn() || ConfigUtils.isMainProcess()) {
            delegate = new MainTrigger(listenerManager, eventDispatcher);
        } else {
            delegate = new NoopRemoteConfigTrigger(listenerManager, eventDispatcher);
        }
        // Runs before the try block, so an exception from startSync reaches the caller of
        // initialize.
        delegate.startSync();
        // Catches failures from setDelegate and from posting the task. Errors thrown inside the
        // posted Runnable happen on the pool thread and are not caught here.
        try {

            ConfigFacade.setDelegate(delegate);

            ThreadPool.getInstance().postTask(ThreadBiz.BS, "RemoteConfig#ConfigDelegateInit", new Runnable() {
                @Override
                public void run() {
                    ConfigFacade.getInstance();
                    ExpFunctionAdapter.register();
                    ControlCenterHolder.getControlCenter().init();
                    ControlCenterHolder.getControlCenter().startTracking();
                    ControlCenterHolder.getControlCenter().startSync();
                }
            });
        } catch (Throwable err) {
            Logger.error("RemoteConfig.Initializer", "ConfigDelegate init error: " + err.getMessage());
        }

        // The returned front end wraps the same listener manager and trigger that were built
        // above.
        RemoteConfig remoteConfig = new RemoteConfigInternal(listenerManager, delegate);
        remoteConfig.setOptions(new RemoteConfig.Options2.Holder().getOptions());
        return remoteConfig;
    }


    /**
     * Calls the supplier on every access rather than caching the store.
     */
    public static KeyValueStore getDelegateSupplier() {
        return contextSupplier.get();
    }

    public static EventDispatcher getDispatcher() {
        return eventDispatcher;
    }

    public static DataOperationReporter getReporter() {
        return reporter;
    }
}
