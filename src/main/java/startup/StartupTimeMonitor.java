package startup;

import androidx.annotation.NonNull;

import com.melvetor.bg.app.trace.application_oncreate_monitor.ApplicationOnCreateEvent;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import java.util.HashMap;
import java.util.Map;

public class StartupTimeMonitor {
    /**
     * Holds the first timestamp recorded for each event, in epoch milliseconds.
     */
    private static final Map<ApplicationOnCreateEvent, Long> startTimes = new HashMap<>();

    private static long appCreateTime;

    private static volatile boolean reported = false;

    /**
     * Durations are measured from appCreateTime. For example, created at 1000 and Finish at 4200
     * gives Finish = 3200.
     */
    public static Map<String, Long> getEventDurations() {
        Map<String, Long> events = new HashMap<>(startTimes.size());
        for (Map.Entry<ApplicationOnCreateEvent, Long> entry : startTimes.entrySet()) {
            events.put(entry.getKey().name(), entry.getValue() - appCreateTime);
            Log.v("ApplicationOnCreateMonitor", "%s , %s", entry.getKey(), entry.getValue() - appCreateTime);
        }
        return events;
    }

    public static void reportStartup() {
        // Nothing is reported until markAppCreate has run, because durations would otherwise be
        // absolute times.
        if (appCreateTime == 0) {
            return;
        }

        if (reported) {
            return;
        }

        // Set before building the report, so at most one report is sent per process.
        reported = true;

        Map<String, Long> events = getEventDurations();
        Long finishTime = events.get("Finish");
        Map<String, String> tags = new HashMap<>();
        // Finish under 5000 ms counts as a normal start. A slower start, or a missing Finish
        // event, is tagged bad_case.
        if (finishTime != null && finishTime < 5000) {
            tags.put("scene", "applicationOnCreate");
        } else {
            tags.put("scene", "bad_case");
        }

        ModuleApi.get(ReportApi.class).reportCustom(90489L, tags, null, null, events);
    }

    public static void recordEvent(@NonNull ApplicationOnCreateEvent event) {
        // Only the first occurrence of each event is kept, and later calls are ignored.
        if (startTimes.containsKey(event)) {
            return;
        }

        startTimes.put(event, System.currentTimeMillis());
    }

    //记录ApplicationOnCreate 开始的时间
    public static void markAppCreate() {
        appCreateTime = System.currentTimeMillis();
    }
}
