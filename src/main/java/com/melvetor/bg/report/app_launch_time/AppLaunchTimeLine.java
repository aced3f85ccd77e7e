/*
 * Records when the process was started and whether the app has since left the foreground, and
 * stores both in KvStoreHolder.kvStore. init stores the current time, resets the flag to false and
 * registers an observer on the process lifecycle. The first pause or stop, or a first resume more
 * than 5 seconds after the observer's onCreate, sets the flag to true and removes the observer.
 */
package com.melvetor.bg.report.app_launch_time;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.utils.KvStoreHolder;
import app.debug.KvStore;

/**
 * 记录进程启动时间，以及启动后是否已离开过前台
 */
public class AppLaunchTimeLine {

    private AppLaunchTimeLine() {
    }

    /**
     * launchTime and resumeTime stay zero until first set and are never overwritten, so each holds
     * only its first event.
     */
    private final LifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
        long launchTime = 0;
        long resumeTime = 0;

        @Override
        public void onCreate(@NonNull LifecycleOwner owner) {
            Log.info("AppLaunchTimeLine", "onCreate called");
            if (launchTime == 0) {
                launchTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onPause(LifecycleOwner owner) {
            Log.info("AppLaunchTimeLine", "onPause called");
            markOnceBack();
        }

        @Override
        public void onResume(LifecycleOwner owner) {
            Log.info("AppLaunchTimeLine", "onResume called");
            if (resumeTime == 0) {
                resumeTime = System.currentTimeMillis();
                // Example: onCreate at 1000 ms and first onResume at 7000 ms gives 6000, which is
                // over 5000, so the flag is set; a resume within 5 seconds leaves it false. If
                // onCreate never set launchTime, the difference is the whole epoch time and the
                // flag is set.
                if (resumeTime - launchTime > 5000) {
                    markOnceBack();
                }
            }
        }

        @Override
        public void onStop(LifecycleOwner owner) {
            Log.info("AppLaunchTimeLine", "onStop called");
            markOnceBack();
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            Log.info("AppLaunchTimeLine", "onDestroy called");
        }
    };

    /**
     * Removing the observer stops further callbacks, so later pauses and stops do not write the
     * flag again.
     */
    private void markOnceBack() {
        Log.info("AppLaunchTimeLine", "setOnceBack");
        KvStoreHolder.kvStore.putBoolean(hasOnceBackKey, true);
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
    }

    /**
     * appLaunchTimeKey is written only by init, whereas hasOnceBackKey is reset by init and set by
     * markOnceBack.
     */
    private final String appLaunchTimeKey = "AppLaunchTimeLine.appLaunchTime";
    private final String hasOnceBackKey = "AppLaunchTimeLine.hasOnceBack";

    public void init() {
        Log.info("AppLaunchTimeLine", "init");
        long now = System.currentTimeMillis();
        KvStore kvStore = KvStoreHolder.kvStore;
        kvStore.putLong(appLaunchTimeKey, now);
        kvStore.putBoolean(hasOnceBackKey, false);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
    }

    /**
     * Eager singleton, which together with the private constructor means only this one instance
     * exists.
     */
    static AppLaunchTimeLine instance = new AppLaunchTimeLine();
    public static AppLaunchTimeLine getInstance() {
        return instance;
    }
}
