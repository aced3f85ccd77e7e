package xmg.mobilebase.event;

import androidx.annotation.NonNull;

import app.event2.EventStorageTrimmer;
import app.process2.ProcessHelper;
import app.threads.ThreadPools;

import log.Logger;

/**
 * Starts the event SDK with the app's classes: the store and the process checker go to the
 * EventCenter, the rest stay in the EventConfig; the main process keeps its store trimmed.
 */
public class EventInitializer {
    private static final String TAG = "Event.EventInitializer";

    public static void init(@NonNull EventConfig config) {
        EventConfig.setInstance(config);
        EventCenter.getInstance().storageClass = config.interceptorClass;
        EventCenter.getInstance().checkerClass = config.listenerClass;
        if (ProcessHelper.isMainProcess()) {
            EventStorageTrimmer.scheduleTrim(ThreadPools.getEventDbThreadPool());
        }
        Logger.info(TAG, "init done");
    }
}
