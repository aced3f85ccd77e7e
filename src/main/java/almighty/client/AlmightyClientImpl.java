package almighty.client;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import almighty.base.AlmightyBaseModule;
import almighty.host.AlmightyHost;
import almighty.lifecycle.AlmightyStartReporter;
import almighty.options.AlmightyOptions;
import app.almighty.AlmightyFacade;
import app.almighty.noop.EmptyContainerManager;
import app.almighty.noop.NoopConfigSystem;
import app.almighty.noop.NoopFileSystem;
import app.almighty.noop.NoopReporter;
import app.almighty3.AlmightyServiceManager;
import app.almighty3.AlmightyServiceManagerImpl;
import app.json.JsonConverter;
import app.module.api.AlmightyModuleApi;
import log.Logger;
import soloader.SoLibraryLoader;
import xmg.mobilebase.almighty.config.AlmightyConfigSystem;
import xmg.mobilebase.almighty.file.AlmightyFileSystem;
import xmg.mobilebase.almighty.report.AlmightyReporter;
import xmg.mobilebase.almighty.sdk.AlmightyModule;

/**
 * The host of this process, built from the options: the config and file systems and the reporter
 * (no-op ones where the options give none), a service manager, and the modules - the dispatcher
 * (an empty container manager unless the options give one) and the plugins. setup gives the
 * modules this host; start sets up and starts each of them.
 */
class AlmightyClientImpl implements AlmightyHost {
    private static final String TAG = "Almighty.AlmightyClientImpl";

    @NonNull
    private final Context context;
    @NonNull
    private final AlmightyOptions options;
    @NonNull
    private final AlmightyConfigSystem configSystem;
    @NonNull
    private final AlmightyFileSystem fileSystem;
    @NonNull
    private final AlmightyReporter reporter;
    @NonNull
    private final AlmightyServiceManager serviceManager;
    private AlmightyModule dispatcher;
    private final List<AlmightyModule> plugins = new ArrayList<>();
    private volatile boolean ready;

    AlmightyClientImpl(@NonNull Context context, @NonNull AlmightyOptions options) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.options = options;
        AlmightyConfigSystem config = options.getConfigSystem();
        this.configSystem = config != null ? config : new NoopConfigSystem();
        AlmightyFileSystem files = options.getFileSystem();
        this.fileSystem = files != null ? files : new NoopFileSystem();
        AlmightyReporter almightyReporter = options.getReporter();
        this.reporter = almightyReporter != null ? almightyReporter : new NoopReporter();
        this.serviceManager = new AlmightyServiceManagerImpl(this);
    }

    @Override
    public synchronized void setup() {
        if (dispatcher != null) {
            return;
        }
        AlmightyFacade facade = options.getDispatcher();
        dispatcher = facade != null ? facade : new EmptyContainerManager(this);
        attach(dispatcher);
        for (AlmightyModuleApi plugin : options.getPlugins()) {
            attach(plugin);
            plugins.add(plugin);
        }
    }

    private void attach(@NonNull AlmightyModule module) {
        if (module instanceof AlmightyBaseModule && ((AlmightyBaseModule) module).getHost() == null) {
            ((AlmightyBaseModule) module).setHost(this);
        }
    }

    /**
     * The process the dispatcher runs its container in.
     */
    @NonNull
    AlmightyModule.Process getProcess() {
        return dispatcher.getProcess();
    }

    /**
     * True when every plugin that may run in this process started; the dispatcher's outcome is
     * only logged.
     */
    @Override
    public synchronized boolean start() {
        setup();
        AlmightyStartReporter.reportLaunch(reporter);
        boolean dispatcherStarted = dispatcher.isEnabled() && dispatcher.start();
        Logger.info(TAG, "dispatcher %s started:%b", dispatcher.getId(), dispatcherStarted);
        boolean result = true;
        for (AlmightyModule plugin : plugins) {
            if (plugin.isEnabled() && !plugin.start()) {
                Logger.warn(TAG, "plugin %s start failed", plugin.getId());
                result = false;
            }
        }
        ready = result;
        return result;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @NonNull
    @Override
    public JsonConverter getJsonConverter() {
        return options.getJsonConverter();
    }

    @NonNull
    @Override
    public AlmightyConfigSystem getConfigSystem() {
        return configSystem;
    }

    @NonNull
    @Override
    public AlmightyFileSystem getFileSystem() {
        return fileSystem;
    }

    @NonNull
    @Override
    public AlmightyReporter getReporter() {
        return reporter;
    }

    @NonNull
    @Override
    public AlmightyServiceManager getServiceManager() {
        return serviceManager;
    }

    @NonNull
    @Override
    public Context getContext() {
        return context;
    }

    @NonNull
    @Override
    public SoLibraryLoader getSoLoader() {
        return options.getSoLoader();
    }
}
