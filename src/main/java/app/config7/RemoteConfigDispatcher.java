/*
 * A lazily created singleton that turns remote-config happenings into consumer events and hands
 * them to the EventDispatcher taken from ConfigInitializer at construction. Each dispatch method
 * builds one consumer object and sends it: changed keys, update statistics, a cv change or a
 * version. Only the cv path keeps state. It remembers the last cv it sent, so a later cv that is
 * not newer is dropped.
 */
package app.config7;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.config5.KeyValueStore;
import log.Logger;

import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.config.internal.dispatch.ConfigConsumer;
import xmg.mobilebase.arch.config.internal.dispatch.ConfigCvvConsumer;
import xmg.mobilebase.arch.config.internal.dispatch.ConfigStatConsumer;
import xmg.mobilebase.arch.config.internal.dispatch.EventDispatcher;
import xmg.mobilebase.arch.config.internal.dispatch.VerConsumer;

import remoteconfig2.CvParser;

public class RemoteConfigDispatcher {

    private final EventDispatcher dispatcher;
    /**
     * The last CvParser that produced an event; null until the first cv change is sent.
     */
    private volatile CvParser lastCvv = null;
    private final KeyValueStore configStore;
    private static volatile RemoteConfigDispatcher instance;
    /**
     * Guards the check-then-update of lastCvv, so two concurrent dispatchCvvChange calls cannot
     * both pass the newer-than test against the same baseline.
     */
    private final Object lock = new Object();


    private RemoteConfigDispatcher() {
        this.dispatcher = ConfigInitializer.getDispatcher();
        this.configStore = ConfigInitializer.getDelegateSupplier();
    }

    /**
     * Double-checked locking. The volatile instance field lets the unsynchronized first read see a
     * fully built object, and the class lock ensures it is built once.
     */
    public static RemoteConfigDispatcher getInstance() {
        if (instance == null) {
            synchronized (RemoteConfigDispatcher.class) {
                if (instance == null) {
                    instance = new RemoteConfigDispatcher();
                }
            }
        }
        return instance;
    }

    public void dispatchConfigChange(@NonNull final Set<String> configValues) {
        Logger.info("RemoteConfig.Dispatcher", "dispatch Config Change event");
        dispatcher.sendEvent(new ConfigConsumer(configValues));
    }

    public void dispatchUpdateStat(
            @Nullable String checkUpdate,
            @Nullable String updateResult
    ) {
        Map<String, String> trackingMap = new HashMap<>();
        // Null inputs become empty strings, so the tracking map always carries both keys.
        if (checkUpdate == null) {
            trackingMap.put("key_check_update", "");
        } else {
            trackingMap.put("key_check_update", checkUpdate);
        }
        if (updateResult == null) {
            trackingMap.put("key_update_result", "");
        } else {
            trackingMap.put("key_update_result", updateResult);
        }
        dispatcher.sendEvent(new ConfigStatConsumer(trackingMap));
    }

    public void dispatchCvvChange(
            @NonNull CvParser newCvv, @Nullable CvParser oldCv
    ) {
        synchronized (lock) {
            // Sends when nothing was sent yet, when the remembered cv no longer passes checkValid,
            // or when the new cv is newer. Otherwise the call does nothing at all, not even
            // logging.
            boolean shouldSend = lastCvv == null || !lastCvv.checkValid() || newCvv.isNewerThan(lastCvv);
            if (shouldSend) {
                Logger.infoFormat("RemoteConfig.Dispatcher",
                        "dispatchCvvChangeEvent. newCv: %s, localCv: %s, lastCv: %s",
                        newCvv.getCv(),
                        oldCv != null ? oldCv.getCv() : "0",
                        lastCvv != null ? lastCvv.getCv() : "0"
                );
                // A missing old cv is reported as "0", the same placeholder used in the log line
                // above.
                dispatcher.sendEvent(new ConfigCvvConsumer(oldCv != null ? oldCv.getCv() : "0", newCvv.getCv()));
                lastCvv = newCvv;
            }
        }
    }

    public void dispatchVersion(String value) {
        dispatcher.sendEvent(new VerConsumer(value, 2));
    }

}
