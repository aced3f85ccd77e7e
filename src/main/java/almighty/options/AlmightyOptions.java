/*
 * Declares the settings a host hands to the framework before it starts. These cover JSON
 * conversion, config, file, reporting and native-library loading services, plus flags, a timeout,
 * plugins and the process name. Getters marked non-null must always return a value, while nullable
 * ones are optional services an implementation may leave out.
 */
package almighty.options;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import almighty.lifecycle.ComponentInfo;
import app.almighty.AlmightyFacade;
import app.exception.ExceptionHandler;
import app.json.JsonConverter;
import app.module.ModuleRegistry;
import app.module.api.AlmightyModuleApi;
import soloader.SoLibraryLoader;
import almighty.LogSink;
import xmg.mobilebase.almighty.config.AlmightyConfigSystem;
import xmg.mobilebase.almighty.console.debugger.DebuggerInfo;
import xmg.mobilebase.almighty.file.AlmightyFileSystem;
import xmg.mobilebase.almighty.report.AlmightyReporter;

public interface AlmightyOptions {

    @NonNull
    JsonConverter getJsonConverter();

    @Nullable
    AlmightyConfigSystem getConfigSystem();

    @Nullable
    AlmightyFileSystem getFileSystem();

    @Nullable
    AlmightyReporter getReporter();

    @Nullable
    ComponentInfo getHostInfo();

    @NonNull
    SoLibraryLoader getSoLoader();

    @Nullable
    ModuleRegistry getMonitor();

    @Nullable
    ExceptionHandler getTracker();

    boolean isDebuggable();

    /**
     * The value is in milliseconds, and AlmightyOptionsBase returns 0 for it.
     */
    long getTimeoutMillis();

    @Nullable
    AlmightyFacade getDispatcher();

    @NonNull
    List<AlmightyModuleApi> getPlugins();

    boolean isAsync();

    @NonNull
    String getProcessName();

    @Nullable
    LogSink getLogSink();

    @Nullable
    DebuggerInfo getDebuggerInfo();

    boolean isFrameworkProcessForbidden();

    /**
     * Gate checked before the host is started.
     */
    boolean canStartAlmighty();
}
