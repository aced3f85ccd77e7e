/*
 * Lazily created process-wide singleton that holds the app context, a log sink, debugger settings
 * and sets of observer and handler objects. init replaces the context, clears the observers and
 * stores the sink and debugger info. Only when that info reports the float window as shown does it
 * register a TraceLogCleaner observer, log the process role and add a SourceHolder handler.
 */
package almighty;

import android.content.Context;

import androidx.annotation.NonNull;

import almighty.host.AlmightyHost;
import almighty.trace.TraceLogCleaner;
import almighty.util.LazyValue;
import app.holder.SourceHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import xmg.mobilebase.almighty.console.debugger.DebuggerInfo;

public class AlmightyRuntime {
    private static final LazyValue<AlmightyRuntime> instanceHolder = new LazyValue<AlmightyRuntime>() {
        @Override
        protected AlmightyRuntime create() {
            return new AlmightyRuntime();
        }
    };
    private Set<Object> observers = new CopyOnWriteArraySet<>();
    private LogSink logger;
    private Set<Object> handlers = new HashSet<>();
    private List<Runnable> tasks = new CopyOnWriteArrayList<>();
    private DebuggerInfo debuggerInfo = new DebuggerInfo();

    public static Context appContext;

    private AlmightyRuntime() {
    }

    public static AlmightyRuntime getInstance() {
        return instanceHolder.get();
    }

    /**
     * Rejects a null debuggerInfo or logSink with IllegalArgumentException before any state
     * changes; host and context are not checked here.
     */
    public void init(@NonNull AlmightyHost host, @NonNull Context context, DebuggerInfo debuggerInfo, LogSink logSink) {
        if (debuggerInfo == null || logSink == null) {
            throw new IllegalArgumentException("args can't be null");
        }
        appContext = context;
        observers.clear();
        logger = logSink;
        // Must come before logProcess, which reads the debuggerInfo field rather than the
        // parameter.
        setDebuggerInfo(debuggerInfo);

        if (debuggerInfo.getFloatWindowShown()) {
            observers.add(new TraceLogCleaner());
            logProcess();
            handlers.add(new SourceHolder(host));
        }
    }

    private void logProcess() {
        // Logs "main" when mocking is enabled, otherwise "support".
        logger.log(String.format("Run Almighty in process %s", debuggerInfo.getMockEnabled() ? "main" : "support"));
    }

    public void setDebuggerInfo(DebuggerInfo debuggerInfo) {
        this.debuggerInfo = debuggerInfo;
    }
}
