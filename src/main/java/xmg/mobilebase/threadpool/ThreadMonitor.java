/*
 * Sends each task trace to four ScenarioTrackers, each capped at 2000 entries. All four filter on
 * the same static typeCounts table, so a trace is accepted by all of them or by none, apart from
 * each tracker's own capacity.
 */
package xmg.mobilebase.threadpool;

import androidx.annotation.NonNull;

public class ThreadMonitor {

    @NonNull
    private final ScenarioTracker startupTracker;
    @NonNull
    private final ScenarioTracker powerTracker;
    @NonNull
    private final ScenarioTracker globalTracker;
    @NonNull
    private final ScenarioTracker concurrencyTracker;

    public void track(@NonNull TaskTrace trace) {
        startupTracker.track(trace);
        powerTracker.track(trace);
        globalTracker.track(trace);
        concurrencyTracker.track(trace);
    }

    @NonNull
    public static ThreadMonitor getInstance() {
        return MonitorHolder.instance;
    }

    /**
     * True when the type has a positive count in that shared table.
     */
    public static boolean isTypeLimited(ThreadType threadType) {
        return ScenarioTracker.typeCounts[threadType.ordinal()] > 0;
    }

    /**
     * Lazy holder: the shared instance is built on the first getInstance call; the public
     * constructor still allows separate instances.
     */
    private static class MonitorHolder {
        @NonNull
        static final ThreadMonitor instance = new ThreadMonitor();
    }

    public ThreadMonitor() {
        startupTracker = new ScenarioTracker(TrackScenerio.Scenerio_Startup, 2000);
        powerTracker = new ScenarioTracker(TrackScenerio.Scenerio_Power, 2000);
        globalTracker = new ScenarioTracker(TrackScenerio.Scenerio_Global, 2000);
        concurrencyTracker = new ScenarioTracker(TrackScenerio.Scenerio_Concurrency, 2000);
    }
}
