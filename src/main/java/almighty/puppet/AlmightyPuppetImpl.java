/*
 * Connects a host application to the Almighty runtime in three steps. init stores the application,
 * config provider, config and file systems, installs the process-wide metrics sink and config
 * provider, and builds a reporter. setup then initialises IPCInvoker and AlmightyInstance with an
 * options object that reads those fields back, and registers FeatureFlagSwitch with AiDetector.
 * start launches the instance, and ensureStarted chains setup and start. init must come first:
 * setup returns false while no application is stored.
 */
package almighty.puppet;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import almighty.ai.AiDetector;
import almighty.host.AlmightyInit;
import almighty.host.AlmightyPuppet;
import almighty.options.AlmightyOptionsBase;
import almighty.plugin.ModulePlugin;
import almighty.util.ProcessUtils;
import app.config.flag.FeatureFlagSwitch;
import app.config4.ConfigProvider;
import app.json.GsonConverter;
import app.json.JsonConverter;
import app.module.api.AlmightyModuleApi;
import app.report.AlmightyReporterImpl;

import cc.suitalk.ipcinvoker.IPCInvoker;

import metrics2.MetricsSink;
import soloader.SoLibraryLoader;

import log.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import xmg.mobilebase.almighty.AlmightyInstance;
import xmg.mobilebase.almighty.config.AlmightyConfigSystem;
import xmg.mobilebase.almighty.file.AlmightyFileSystem;
import xmg.mobilebase.almighty.report.AlmightyReporter;

public class AlmightyPuppetImpl implements AlmightyPuppet {
    /**
     * Static, so one successful setup counts for every instance in the process. It is volatile
     * because isEnabled reads it without taking a lock.
     */
    private static volatile boolean setupDone;
    private Application application;
    private ConfigProvider hostConfig;
    private AlmightyConfigSystem configSystem = null;
    private AlmightyFileSystem fileSystem = null;
    private AlmightyReporter reporter = null;

    /**
     * Double-checked lookup. It tries the registered puppet without locking, re-checks under the
     * class lock, then registers this class with AlmightyInit and reads it again. The final
     * fallback returns a fresh unregistered instance on each call. Its fields are null, so setup
     * on it fails unless setup already succeeded in this process.
     */
    public static AlmightyPuppetImpl getInstance() {
        AlmightyPuppet puppet = AlmightyInit.getPuppet();
        if (puppet instanceof AlmightyPuppetImpl) {
            return (AlmightyPuppetImpl) puppet;
        }
        Logger.warn("Almighty.AlmightyPuppetImpl", "can't found AlmightyPuppet when start, please check compile injection");
        synchronized (AlmightyPuppetImpl.class) {
            AlmightyPuppet puppet2 = AlmightyInit.getPuppet();
            if (puppet2 instanceof AlmightyPuppetImpl) {
                return (AlmightyPuppetImpl) puppet2;
            }
            AlmightyInit.setPuppetClass(AlmightyPuppetImpl.class);
            AlmightyPuppet puppet3 = AlmightyInit.getPuppet();
            if (puppet3 instanceof AlmightyPuppetImpl) {
                return (AlmightyPuppetImpl) puppet3;
            }
            Logger.d("Almighty.AlmightyPuppetImpl", "get, can't create from class");
            return new AlmightyPuppetImpl();
        }
    }

    @Override
    public synchronized boolean setup() {
        if (setupDone) {
            return true;
        }
        if (this.application == null) {
            return false;
        }
        // Start of the timing that is logged once setup finishes.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        final Application application = this.application;
        // This runs before the process-name check, so it happens even when setup then fails on an
        // empty name.
        IPCInvoker.setup();
        final String processName = ProcessUtils.getPackageName(application);
        // Returning false leaves setupDone false, so a later call retries the whole setup.
        if (TextUtils.isEmpty(processName)) {
            Logger.error("Almighty.AlmightyPuppetImpl", "init, getMainProcessName failed!");
            return false;
        }
        AlmightyInstance.init(application, new AlmightyOptionsBase() {
            @Override
            @NonNull
            public List<AlmightyModuleApi> getPlugins() {
                // The list holds exactly one ModulePlugin, built with an empty map and null.
                // Arrays.asList returns a fixed-size list, and a new one is built on every call.
                HashMap hashMap = new HashMap<>();
                return Arrays.asList(new ModulePlugin(hashMap, null));
            }
            @Override
            @NonNull
            public JsonConverter getJsonConverter() {
                return new GsonConverter();
            }
            @Override
            @Nullable
            public AlmightyConfigSystem getConfigSystem() {
                // Reads the field when the runtime calls this getter, not when setup ran. A later
                // init is therefore visible here, and so is a null value passed to init.
                return AlmightyPuppetImpl.this.configSystem;
            }
            @Override
            @Nullable
            public AlmightyFileSystem getFileSystem() {
                return AlmightyPuppetImpl.this.fileSystem;
            }
            @Override
            @Nullable
            public AlmightyReporter getReporter() {
                return AlmightyPuppetImpl.this.reporter;
            }
            @Override
            @NonNull
            public SoLibraryLoader getSoLoader() {
                return SoLibraryLoader.getInstance();
            }
            @Override
            @NonNull
            public String getProcessName() {
                return processName;
            }
        });
        // Runs only after AlmightyInstance.init has returned. Without an exception it is skipped
        // only by the earlier returns.
        AiDetector.register(FeatureFlagSwitch.class);
        // This is the only assignment, so any early return above leaves setup retryable.
        setupDone = true;
        Logger.infoFormat("Almighty.AlmightyPuppetImpl", "setup cost time:%d", SystemClock.elapsedRealtime() - elapsedRealtime);
        return true;
    }

    @SuppressLint({"RestrictedApi"})
    public boolean ensureStarted() {
        // The order matters: setup must succeed before start is tried. An already-started instance
        // short-circuits to true without calling start.
        if (!setup()) {
            Logger.i("Almighty.AlmightyPuppetImpl", "setup failed!");
            return false;
        } else if (AlmightyInstance.isStarted()) {
            return true;
        } else {
            return start();
        }
    }

    /**
     * There is no guard against repeat calls. Each call replaces the fields, rebuilds the reporter
     * and reinstalls the global MetricsSink and ConfigProvider. It must precede setup.
     */
    public void init(@NonNull Application application, @NonNull ConfigProvider configProvider, @NonNull MetricsSink metricsSink, AlmightyConfigSystem almightyConfigSystem, AlmightyFileSystem almightyFileSystem) {
        this.application = application;
        this.hostConfig = configProvider;
        this.configSystem = almightyConfigSystem;
        this.fileSystem = almightyFileSystem;
        MetricsSink.setInstance(metricsSink);
        this.reporter = new AlmightyReporterImpl(application);
        ConfigProvider.setInstance(configProvider);
    }

    /**
     * Whether the AI runtime is up: set up and started.
     */
    public boolean isEnabled() {
        return setupDone && AlmightyInstance.isStarted();
    }

    @Override
    @SuppressLint({"RestrictedApi"})
    public synchronized boolean start() {
        if (AlmightyInstance.isStarted()) {
            return true;
        }
        return AlmightyInstance.start();
    }
}
