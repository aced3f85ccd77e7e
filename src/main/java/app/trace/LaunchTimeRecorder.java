/*
 * Records the wall-clock time in milliseconds at which each launch event first occurs, and exports
 * those times keyed by event name.
 */
package app.trace;

import androidx.annotation.NonNull;

import com.melvetor.bg.app.trace.app_launch_monitor.LaunchEvent;

import java.util.HashMap;
import java.util.Map;

public class LaunchTimeRecorder {

    private static final Map<LaunchEvent, Long> launchEvents = new HashMap<>();

    public static Map<String, Long> getLaunchTimings() {
        // Builds a new map sized to the entry count, so callers get event names as keys and cannot
        // change the recorded map.
        Map<String, Long> map = new HashMap<>(launchEvents.size());
        for (Map.Entry<LaunchEvent, Long> entry : launchEvents.entrySet()) {
            map.put(entry.getKey().name(), entry.getValue());
        }
        return map;
    }

    public static void recordLaunchEvent(@NonNull LaunchEvent launchEvent) {
        // 只记录第一次耗时
        if (!launchEvents.containsKey(launchEvent)) {
            // System.currentTimeMillis gives wall-clock milliseconds since the epoch, so timings
            // can shift if the device clock changes.
            launchEvents.put(launchEvent, System.currentTimeMillis());
        }
    }
}
