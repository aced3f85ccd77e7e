/*
 * One shared instance is registered as the application's activity lifecycle callbacks through
 * init, and counts started activities. The first start notifies listeners with true, and the stop
 * that brings the count back to zero notifies them with false. The top activity is held weakly,
 * set on create and resume and cleared on destroy. Activities started before init are not counted.
 */
package com.melvetor.bg.base.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.logger.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities: whether the app is in the foreground (an activity started) and
 * which activity is on top. Listeners hear each change between foreground and background.
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AppStateMonitor";

    public interface Listener {
        void onAppForeground(boolean foreground);
    }

    /**
     * Implementers write only onForegroundChanged; the default onAppForeground forwards each
     * change to it.
     */
    public interface ForegroundListener extends Listener {
        void onForegroundChanged(boolean isForeground);

        @Override
        default void onAppForeground(boolean foreground) {
            onForegroundChanged(foreground);
        }
    }

    private static final AppStateMonitor INSTANCE = new AppStateMonitor();

    /**
     * Copy-on-write so listeners can add or remove themselves during notification; the loop walks
     * a snapshot and never throws ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Activities started but not yet stopped; lifecycle callbacks arrive on the main thread, and
     * isInForeground reads this count without a lock.
     */
    private int startedCount = 0;
    private boolean initialized = false;
    /**
     * Weak so the monitor never keeps an activity alive; empty at first, so getCurrentActivity
     * returns null before any activity is created.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static AppStateMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Registers once for the application's activity callbacks.
     */
    public synchronized void init(Application application) {
        // A second registration would deliver every callback twice and double the count.
        if (initialized || application == null) {
            return;
        }
        initialized = true;
        application.registerActivityLifecycleCallbacks(this);
    }

    public boolean isInForeground() {
        return startedCount > 0;
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void addListener(Listener listener) {
        // Duplicates are skipped, so each listener hears a change once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addForegroundListener(ForegroundListener listener) {
        addListener(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(boolean foreground) {
        Log.info(TAG, "app foreground %s", foreground);
        for (Listener listener : listeners) {
            // A throwing listener is logged and the rest are still notified.
            try {
                listener.onAppForeground(foreground);
            } catch (Throwable e) {
                Log.errorWithThrowable(TAG, "notify listener", e);
            }
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedCount++;
        // A started gives 1 and notifies true; B started gives 2 with no call; A stopped gives 1;
        // B stopped gives 0 and notifies false. Because the next activity starts before the
        // previous one stops, moving between activities sends no change.
        if (startedCount == 1) {
            notifyListeners(true);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Stops of activities started before init would otherwise push the count below zero.
        if (startedCount > 0) {
            startedCount--;
            if (startedCount == 0) {
                notifyListeners(false);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Cleared only when the destroyed activity is still the current one, so a newer resumed
        // activity is kept.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
