/*
 * Collects task traces for one scenario into a bounded queue, keeping only traces whose thread
 * type has a positive entry in the shared static typeCounts table.
 */
package xmg.mobilebase.threadpool;

import androidx.annotation.NonNull;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class ScenarioTracker {

    static byte typeCounts[] = new byte[ThreadType.values().length];

    @NonNull
    private final TrackScenerio scenario;
    private final int capacity;

    private boolean overflowed = false;
    private volatile boolean enabled = false;
    @NonNull
    private final Queue<TaskTrace> pending = new ConcurrentLinkedQueue<>();

    ScenarioTracker(@NonNull TrackScenerio scenario, int capacity) {
        this.scenario = scenario;
        this.capacity = capacity;
    }


    /**
     * With capacity 2000, once 2000 traces are queued every further trace is dropped and
     * overflowed is set.
     */
    void track(@NonNull TaskTrace trace) {
        if (isTracked(trace)) {
            if (pending.size() >= capacity) {
                overflowed = true;
            } else pending.offer(trace);
        }
    }


    private boolean isTracked(@NonNull TaskTrace trace) {
        return typeCounts[trace.threadType.ordinal()] > 0;
    }


}
