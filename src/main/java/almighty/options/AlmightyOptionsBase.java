package almighty.options;

import androidx.annotation.Nullable;

import almighty.lifecycle.ComponentInfo;
import app.almighty.AlmightyFacade;
import app.exception.ExceptionHandler;
import app.module.ModuleRegistry;
import almighty.LogSink;
import xmg.mobilebase.almighty.console.debugger.DebuggerInfo;

/**
 * Defaults for the optional settings. Subclasses still supply the JSON converter, config and file
 * systems, reporter, so loader, plugins and process name.
 */
public abstract class AlmightyOptionsBase implements AlmightyOptions {
    @Override
    @Nullable
    public ComponentInfo getHostInfo() {
        return null;
    }

    @Override
    @Nullable
    public ModuleRegistry getMonitor() {
        return null;
    }

    @Override
    @Nullable
    public ExceptionHandler getTracker() {
        return null;
    }

    @Override
    public boolean isDebuggable() {
        return false;
    }

    @Override
    public long getTimeoutMillis() {
        return 0;
    }

    @Override
    @Nullable
    public AlmightyFacade getDispatcher() {
        return null;
    }

    @Override
    public boolean isAsync() {
        // Async is the only flag that defaults to true; debug and forbidding the framework
        // process default to false.
        return true;
    }

    @Override
    @Nullable
    public LogSink getLogSink() {
        return null;
    }

    @Override
    @Nullable
    public DebuggerInfo getDebuggerInfo() {
        return null;
    }

    @Override
    public boolean isFrameworkProcessForbidden() {
        return false;
    }

    @Override
    public boolean canStartAlmighty() {
        return true;
    }
}
