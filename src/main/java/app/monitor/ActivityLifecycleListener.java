package app.monitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Redeclares the platform callbacks with nullness: activity and outState are never null, and
 * savedInstanceState is null on a first creation. All but onActivityResumed have empty defaults
 * (ActivityLifecycleDispatcher), so a listener overrides only what it needs.
 */
public interface ActivityLifecycleListener extends Application.ActivityLifecycleCallbacks {
    @Override
    default void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        ActivityLifecycleDispatcher.dispatchActivityCreated(this, activity, savedInstanceState);
    }

    @Override
    default void onActivityDestroyed(@NonNull Activity activity) {
        ActivityLifecycleDispatcher.dispatchActivityDestroyed(this, activity);
    }

    @Override
    default void onActivityPaused(@NonNull Activity activity) {
        ActivityLifecycleDispatcher.dispatchActivityPaused(this, activity);
    }

    @Override
    void onActivityResumed(@NonNull Activity activity);

    @Override
    default void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        ActivityLifecycleDispatcher.dispatchActivitySaveInstanceState(this, activity, outState);
    }

    @Override
    default void onActivityStarted(@NonNull Activity activity) {
        ActivityLifecycleDispatcher.dispatchActivityStarted(this, activity);
    }

    @Override
    default void onActivityStopped(@NonNull Activity activity) {
        ActivityLifecycleDispatcher.dispatchActivityStopped(this, activity);
    }
}
