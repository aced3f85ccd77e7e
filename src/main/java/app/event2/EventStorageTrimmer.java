/*
 * Keeps stored events within the configured disk cache limit by trimming once an hour.
 * scheduleTrim posts a delayed task, and each run trims and then posts the next one, so a single
 * call starts a repeating hourly cycle on that handler.
 */
package app.event2;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import log.Logger;
import app.report2.ErrorReporter2;

import xmg.mobilebase.event.config.EventConfigManager;
import xmg.mobilebase.event.config.EventGeneralConfig;
import xmg.mobilebase.threadpool.HandlerWrapper;

public class EventStorageTrimmer {
	private static void trimLocalData(HandlerWrapper handler) {
		trimStorage();
		scheduleTrim(handler);
	}

	private static void trimStorage() {
		EventGeneralConfig config = EventConfigManager.getInstance().getGeneralConfig();
		int count = EventManager.getEventCount();
		int limit = config.getDiskCacheLimit();
		Logger.verbose("Event.EventStorageHelper", "trimLocalDataInternal count=%d limit=%d", count, limit);
		if (count > limit) {
			// Example: 1200 stored events with limit 1000 give extra 200, reported under code 103
			// as trim_count before those 200 are trimmed.
			int extra = count - limit;
			Map<String, String> map = new HashMap<>();
			map.put("trim_count", "" + extra);
			ErrorReporter2.report(103, map);
			EventManager.trimEvents(extra);
		}
	}

    public static void scheduleTrim(@NonNull HandlerWrapper handler) {
        handler.postDelayed("Event.trim", () -> trimLocalData(handler), 3600000L);
    }
}
